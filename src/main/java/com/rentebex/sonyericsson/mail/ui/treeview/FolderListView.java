package com.rentebex.sonyericsson.mail.ui.treeview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;

import java.util.ArrayList;
import java.util.Vector;

/**
 * 树状（折叠）列表用UI Widget <br>
 * 此Widget内部使用ListView实现。
 */
public class FolderListView extends ListView {
    // Widget index reference view reed identify ID prefix (random)
    /**
     * Widget index reference view reed identify ID prefix(random)
     */
    private String mSUB_WIDGET_ID_PREFIX = "widget";

    // R-file storage where the package name (project name in common)
    /**
     * R-file storage where the package name (project name in common)
     */
    private String mPACKAGENAME = "com.treeview";

    // ListView Item resource id
    /**
     * ListView Item resource id
     */
    private int mLIST_ITEM_RESOURCE_ID = -1;

    // ListView sub Item resource id(Called item of embedded widget)
    /**
     * ListView sub Item resource id(Called item of embedded widget)
     */
    private int mLIST_SUB_ITEM_RESOURCE_ID = -1;

    // The gap between the parent-child folder
    /**
     * The gap between the parent-child folder
     */
    private int FOLDER_GAP_FROM_PARENT_FOLDER = 25;


    // ListItem's base(root) of the input data (food to dish)
    /**
     * ListItem's base(root) of the input data. (food to dish)
     */
    private ArrayList<FolderTreeItem> mFolderList;

    // Input folder-image's list
    /**
     * Input Image folder's list
     */
    private ArrayList<Drawable> mImgFolderList;

    // tree adaptor
    /**
     * tree adaptor
     */
    private FolderTreeAdapter mTreeAdapter;

    // storage area for widgets
    /**
     * storage area for widgets
     */
    private ArrayList<Object> mWidgetList = new ArrayList<Object>();

    // High of default item height
    /**
     * High of default item height
     */
    private int mItemHeightNormal = -1;

    // Table of parent-child on memory(nexus)
    /**
     * Parent-child table on memory (nexus)
     */
    private FolderTreeItem mRootNode;

    // UI mode
    /**
     * UI mode
     */
    private int mUiMode = -1;
    // in multi-choice mode
    private final static int MULTI_MODE = 0;
    // in single-choice mode
    private final static int SINGLE_MODE = -1;

    // whether user data objects are created for each item
    /**
     * whether user data objects are created for each item
     */
    private boolean mIsUsingUserData = false;
    /**
     * User data class name
     */
    private String mUserDataClassName;

    /**
     * interface for CallBack to a user widget
     */
    private SubWidgetCallBack mSubCallback;

    // click range of expand button
    /**
     * range of expand button [px]
     */
    private int rangeToogleDp = 0;

    // hide the folder image
    /**
     * hide the folder image
     */
    private boolean mHiddenFolderImg = false;

    // remove expand-button
    /**
     * remove expand-button
     */
    private boolean mHiddenExIcon = false;

    // hidden child directory of expand button.
    /**
     * hidden expand button of child directory
     */
    private boolean mHiddenSubExIcon = false;

    // Default expand state; if false, all folders are toggled on init
    /**
     * Default expand state; if false, all folders are toggled on init
     */
    private boolean mExpandDefault = true;

    // Called when the default constructor, listener is set up by the ItemClick
    // callback
    /**
     * callback triggered clicking on listener item setting
     */
    private ItemClickListener mItemListener;

    /**
     * context
     */
    private Context mContext;

    // Widget click event (the one used on the widget side)
    /**
     * Widget click event (the one used on the widget side)
     */
    public interface ItemClickListener {
        /**
         * pos is the adapter position of the clicked row.
         */
        public void click(int pos);
    }

    // WidgetEvent (when this folderlistview is used on the side of the GetView
    // () callback method
    /**
     * Widget Event (can use this folderlistview(CallBack contrast Event
     * GetView())
     */
    public interface SubWidgetCallBack {
        /**
         * Called at the end of every getView, for new and recycled rows alike.
         */
        public void SubWidgetGetView(int position, View convertView, ViewGroup parent);
    }

    // folderlistview of own click event proc
    // change expand-state
    /**
     * CallBack for own click event proc of folderlistview
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a finger release is examined; every other action goes straight to the default
        // handling.
        switch (ev.getAction()) {
        case MotionEvent.ACTION_UP:
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            // A release outside any row falls through to the default handling.
            int itemnum = pointToPosition(x, y);
            if (itemnum == AdapterView.INVALID_POSITION) {
                break;
            }
            // getChildAt counts only the attached rows, so the adapter position is shifted by the
            // first visible one: position 12 with 10 first visible is child 2.
            ViewGroup item = (ViewGroup) getChildAt(itemnum - getFirstVisiblePosition());
            View expand = item.findViewById(R.id.ic_expand);
            // The toggle area reaches rangeToogleDp pixels past the icon's right edge, so a tap
            // just beside the icon still toggles. An INVISIBLE or GONE icon never toggles.
            if (x < expand.getRight() + rangeToogleDp) {
                if (expand.getVisibility() == View.VISIBLE) {
                    mTreeAdapter.toggleExpand(itemnum);
                    // Returning true takes the gesture from the row, so the same release does not
                    // also count as a row click.
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    // convert a dp value to pixels
    /**
     * converts a dp value to pixels
     * 
     * @param resource
     *            resource
     * @param dp
     *            exchange value(dp unit)
     * @return float value with calculation
     */
    private static float convertToDpi(Resources resource, int dp) {
        final float scale = resource.getDisplayMetrics().density;
        // Adding 0.5 makes the caller's int cast round to nearest: 40 dp at density 1.5 gives
        // 60.5, which becomes 60 px; at 2.0 it gives 80.5, which becomes 80.
        return (dp * scale + 0.5f);
    }

    /**
     * @param context
     *            context
     * @param attrs
     *            attrs(share with a custom attribute)
     * @param defStyle
     *            defStyle(shared with a custom attribute)
     * @see android.view.View#View(android.content.Context,
     *      android.util.AttributeSet)
     */
    public FolderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // extracted property values (for xml)
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FolderListView, 0, 0);
        if (attrs != null) {
            // Without the attribute the mode stays -1, which is SINGLE_MODE; any other value,
            // MULTI_MODE included, gives multiple choice.
            mUiMode = a.getInt(2, -1);
            mSUB_WIDGET_ID_PREFIX = a.getString(1);
            mItemHeightNormal = a.getDimensionPixelSize(0,
                    0);
        }
        // rangeToogleDp=values(dp)
        rangeToogleDp = (int) convertToDpi(Resources.getSystem(), 40);
        a.recycle();
    }

    /**
     * @param context
     *            context
     * @param attrs
     *            attrs(share with a custom attribute)
     * @see android.view.View#View(android.content.Context,
     *      android.util.AttributeSet)
     */
    public FolderListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
    }

    /**
     * widget-settings method
     * 
     * @param view
     *            inflate View
     * @param context
     *            context
     * @param packagename
     *            packagename
     * @param sub_widget_resource_id
     *            sub_widget_resource_id(filename)
     * @return View instance(Resourced in filename)
     */
    public View setSubWidget(View view, Context context, String packagename,
            int sub_widget_resource_id) {
        // get Widget(item) reference
        // current application widget to resolve the widget ID that is used
        // in layout components of parts of the project name + if you put a
        // margin on the widget number (eg(randum = widget),/ / widget1
        // widget2 ...
        // If you view your own widget system id numbers you set in the R file
        // not manage using mSUB_WIDGET_ID_PREFIX String = number Loop
        ViewStub vs_parent = (ViewStub) view.findViewById(R.id.stub_import);
        // A ViewStub can be inflated only once and then leaves the hierarchy, so this must run
        // only on a freshly inflated row.
        vs_parent.setLayoutResource(sub_widget_resource_id);
        View SubWidget = vs_parent.inflate().findViewById(R.id.panel_import);

        // Ids are looked up as prefix plus 1, 2, 3 and so on until the first missing name. With
        // "widget1" and "widget2" present but no "widget3", two views are added, and a gap ends
        // the scan early.
        int idx = 1; // Initial value (index)
        while (true) {
            // widget ID
            int widgetId = SubWidget.getResources().getIdentifier(
                    mSUB_WIDGET_ID_PREFIX + String.valueOf(idx), "id", packagename);
            // getIdentifier returns 0 when no id resource has that name.
            if (widgetId == 0)
                break;
            View v = view.findViewById(widgetId);
            // mWidgetList is never cleared, so it grows with every new row view that finds
            // widgets.
            mWidgetList.add(v);
            ++idx;
        }
        return SubWidget;
    }

    /**
     * All expand
     */
    public void allExpand() {
        // Does nothing until init or refreshFolder has created the adapter.
        if (mTreeAdapter != null) {
            mTreeAdapter.allToggleExpand();
        }
    }

    /**
     * Specified fold expand
     * 
     * @param pos
     *            move and set the position
     */
    public void expandFolder(int pos) {
        if (mTreeAdapter != null) {
            mTreeAdapter.expandFolder(pos);
        }
    }

    /**
     * Specified fold collapse
     * 
     * @param pos
     *            move and set the position
     */
    public void collapseFolder(int pos) {
        if (mTreeAdapter != null) {
            mTreeAdapter.collapseFolder(pos);
        }
    }

    /**
     * Method to know if a specified a child folder
     * 
     * @param pos
     *            move and set the position
     * @return None→false、Exist→true
     */
    public boolean isHasChild(int pos) {
        // Requires init or refreshFolder to have run first; unlike the expand methods it has no
        // adapter check.
        return mTreeAdapter.isHasChild(pos);
    }

    /**
     * Disp Widget-settings method
     * 
     * @param context
     *            context
     * @param folderList
     *            folderlist
     * @param packagename
     *            packagename
     * @param listItemResourceId
     *            listItemResourceId(XMLFileID)
     * @param listSubItemResourceId
     *            listSubItemResourceId(XMLFileID)
     */ 
    public void init(Context context, ArrayList<?> folderList, String packagename,
            int listItemResourceId, int listSubItemResourceId) {
        // set if you have the resource ID of the input
        if (listItemResourceId != 0)
            mLIST_ITEM_RESOURCE_ID = listItemResourceId;
        // Zero keeps the previous id. If the item id is never set, it stays -1 and getView yields
        // no new rows.
        if (listSubItemResourceId != 0)
            mLIST_SUB_ITEM_RESOURCE_ID = listSubItemResourceId;
        if (packagename != null)
            mPACKAGENAME = packagename;

        this.setVerticalScrollBarEnabled(true);
        // position of the scrollbar, the right.
        this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // mode scrollbariend on the life
        this.setSmoothScrollbarEnabled(true);

        // Extract foodlistdata(dig)
        mFolderList = (ArrayList<FolderTreeItem>) folderList;

        // Nexus setting of instantiate tables (Father child)
        // Basic principles, input at once the root node myself
        mRootNode = new FolderTreeItem();
        // The root is a placeholder that is always expanded; its children are the items whose
        // parent_id is 0.
        mRootNode.setExpanded(true);
        _set_tree_node(mRootNode, 0);

        // Set up the adapter
        mTreeAdapter = new FolderTreeAdapter(context, mLIST_ITEM_RESOURCE_ID, mRootNode);
        // A new adapter replaces any earlier one, so expansion state from a previous adapter is
        // not carried over.
        this.setAdapter(mTreeAdapter);

        // item selection mode onfocus or onclick select
        if (mUiMode == SINGLE_MODE) {
            this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            this.setItemsCanFocus(true);
            this.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }

        // Set the icon to open and close all the first, if the argument
        // boolean value will open and close all the icon
        if (mExpandDefault == false) {
            // mExpandDefault must be set before init for this toggle to happen.
            allExpand();
        }
        mTreeAdapter.notifyDataSetChanged();
    }

    /**
     * Folder_Hierarchic refresh display method
     * 
     * @param context
     *            context
     * @param folderList
     *            folderlist
     */
    public void refreshFolder(Context context, ArrayList<?> folderList) {
        // recycle the resources of Item
        if (mFolderList != null && mFolderList != folderList) {
            // The old list object itself is emptied, unless the same list object is passed again.
            mFolderList.clear();
        }
        if (mRootNode != null) {
            // The old tree is cleared and dropped before a fresh root is built from the new list.
            mRootNode.clearNode();
            mRootNode = null;
        }

        // Extract foodlistdata(dig)
        mFolderList = (ArrayList<FolderTreeItem>) folderList;

        // Nexus setting of instantiate tables (Father child)
        // - Basic principles, input at once the root node myself
        mRootNode = new FolderTreeItem();
        mRootNode.setExpanded(true);
        _set_tree_node(mRootNode, 0);

        // Set up the adapter
        mTreeAdapter = new FolderTreeAdapter(context, mLIST_ITEM_RESOURCE_ID, mRootNode);
        this.setAdapter(mTreeAdapter);

        // Set the icon to open and close all the first, if the argument
        // boolean value will open and close all the icon
        // Pick up for onfocus item selection mode, when the select itemclick
        if (mUiMode == SINGLE_MODE) {
            this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            this.setItemsCanFocus(true);
            this.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }

        if (mExpandDefault == false) {
            // Both the expand default and the choice mode are applied again because the adapter
            // has just been replaced.
            allExpand();
        }
        mTreeAdapter.notifyDataSetChanged();
    }

    /**
     * method is refresh the display folder
     */
    public void notifyDataSetChanged() {
        mTreeAdapter.notifyDataSetChanged();
    }

    /**
     * set the folder image list
     * 
     * @param context
     *            context
     * @param imgList
     *            image list
     */
    public void setFolderImgList(Context context, ArrayList<Integer> imgList) {
        if (mImgFolderList != null) {
            mImgFolderList.clear();
            mImgFolderList = null;
        }
        mImgFolderList = new ArrayList<Drawable>();

        for (Integer resourceid : imgList) {
            // Each entry is a drawable resource id. The order here defines the indices that
            // folder_img_idx refers to.
            mImgFolderList.add(context.getResources().getDrawable(
                    Integer.parseInt(resourceid.toString())));
        }
    }

    /**
     * ListView Item data class
     */
    public static class FolderTreeItem extends TreeNode {

        /**
         * These fields duplicate what is passed to TreeNode; tree building matches children on
         * parent_id here.
         */
        public long id;
        public long parent_id;
        public String name;
        public boolean multi_checked;
        public int folder_img_idx;
        public boolean multi_star_checked;

        public FolderTreeItem() {
            this(0, 0, null);
        }

        // (id, parent id)  // multi_CheckBox
        public FolderTreeItem(long id, long parent_id, String name) {
            this(id, parent_id, name, false);
        }

        // (id, parent id, flag) // multi_CheckBox
        public FolderTreeItem(long id, long parent_id, String name, boolean multi_check) {
            this(id, parent_id, name, multi_check, false);
        }

        // (id, parent id, flag, star_flag) //multi_star_CheckBox
        public FolderTreeItem(long id, long parent_id, String name, boolean multi_check,
                boolean multi_star_check) {
            super(id, parent_id, name, multi_check);
            this.id = id;
            this.parent_id = parent_id;
            this.name = name;
            this.multi_checked = multi_check;
            // -1 means no image chosen. Once an image list is set, rendering indexes it with this
            // value, so every shown item then needs a valid index.
            this.folder_img_idx = -1;
            this.multi_star_checked = multi_star_check;
        }
    }

    // inner class(wrapper) to hold the child view
    static class FolderViewHolder {
        ImageView ic_ex;// expand icon
        ImageView ic_folder;// folder icon
        TextView tv;
        View sub_layout; // sub layout
    }

    // adapter to expand. tree view implementation class
    class FolderTreeAdapter extends TreeAdapter {

        public FolderTreeAdapter(Context context, int LIST_ITEM_RESOURCE_ID, FolderTreeItem root) {
            super(context, LIST_ITEM_RESOURCE_ID, root);
        }

        /**
         * adapter for using ListView
         */
        @Override
        public View getView(final int pos, View convertView, final ViewGroup parent) {
            View view = null;

            // (use a saved View if it's there
            if (convertView != null) {
                view = convertView;
            } else {
                // Without a configured item layout no new row can be built, and null is returned.
                if (mLIST_ITEM_RESOURCE_ID == -1) {
                    return view;
                }
                // Set up a new instantiation View
                view = LayoutInflater.from(mContext).inflate(mLIST_ITEM_RESOURCE_ID, null);
                FolderViewHolder holder = new FolderViewHolder();
                holder.ic_ex = (ImageView) view.findViewById(R.id.ic_expand);// expand
                holder.tv = (TextView) view.findViewById(R.id.folder_name);
                holder.ic_folder = (ImageView) view.findViewById(R.id.ic_folder);// image
                                                                                 // icon

                if (mUiMode == MULTI_MODE) {
                    view.setFocusable(false);
                }
                
                // The sub widget is set up only when a row is first inflated; recycled rows keep
                // theirs.
                holder.sub_layout = setSubWidget(view, mContext, mPACKAGENAME,
                        mLIST_SUB_ITEM_RESOURCE_ID);
                // Because mWidgetList keeps growing across rows, once any row has found a widget,
                // every later new row shows its sub layout.
                if (mWidgetList.size() != 0) {
                    holder.sub_layout.setVisibility(View.VISIBLE);
                } else {
                    holder.sub_layout.setVisibility(View.GONE);
                }
                view.setTag(holder);
            }

            // default height setting of item
            if (mItemHeightNormal != 0)
                view.setMinimumHeight(mItemHeightNormal);

            // Edit View
            FolderViewHolder holder = (FolderViewHolder) view.getTag();

            // Get the data
            FolderTreeItem fi = (FolderTreeItem) this.getItem(pos);

            // default design of folder(mainly made of selecting folder
            // drawable)
            setDefaultFolderStyle(view, pos, holder, fi);

            // Called when the Click view 
            final int click_pos = pos;
            // Listeners are set again on every bind so that a recycled row reports its current
            // position. mItemListener must already be set before a row is clicked.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemListener.click(click_pos);
                }
            });

            // open, close the folder when clicked on the expand button
            holder.ic_ex.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleExpand(click_pos);
                }
            });

            // lowered the callback method API when the user interface
            // components
            // items
            if (mSubCallback != null) {
                mSubCallback.SubWidgetGetView(pos, view, parent);
            }
            return view;
        }

        /**
         * default design of folder
         * 
         * @param view
         *            View (Specify here implement design)
         * @param pos
         *            position (Specify here implement design)
         * @param holder
         *            separate the storage of the create instance ViewHolder
         *            position (Specify here implement design)
         * @param fi
         *            treeview item()
         */
        protected void setDefaultFolderStyle(View view, int pos, FolderViewHolder holder,
                FolderTreeItem fi) {
            // set the folder name
            holder.tv.setText(fi.toString());
            // The expand icon and the indent are handled together. Hiding the icons also drops the
            // depth indent in favor of a fixed margin.
            if (mHiddenExIcon == false) {
                // hidden Off side folder setting expand button
                if (!fi.getHasChild()) {
                    // hidden Off side folder setting expand button
                    if (mHiddenSubExIcon && fi.getParentID() != 0) {
                        // A child leaf collapses fully with GONE, while a top-level leaf stays
                        // INVISIBLE so its name lines up with folders that have an icon.
                        holder.ic_ex.setVisibility(View.GONE);
                    } else {
                        holder.ic_ex.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (fi.getExpanded()) {
                        holder.ic_ex.setVisibility(View.VISIBLE);
                        holder.ic_ex.setImageResource(R.drawable.ic_folder_collapse);
                    } else {
                        holder.ic_ex.setVisibility(View.VISIBLE);
                        holder.ic_ex.setImageResource(R.drawable.ic_folder_expand);
                    }
                }

                // setting of extension of side folder, the more depth and the
                // deeper the increase, so make it an adjustable right padding
                view.setPadding(
                        (fi.getDepth() - 1) * FOLDER_GAP_FROM_PARENT_FOLDER,
                        view.getPaddingTop(), 0, 0);
            } else {
                holder.ic_ex.setVisibility(View.GONE);
                // Every row gets the same 10 px here, whatever its depth.
                view.setPadding(10, view.getPaddingTop(), 0, 0);
            }
            // If the folder display setting candidate list
            if (mHiddenFolderImg == false) {
                // hide flag inside folding for child visibility parent
                // display the folder is setting the child to whom
                if (mHiddenSubExIcon && fi.getParentID() != 0) {
                    holder.ic_folder.setVisibility(View.GONE);
                } else {
                    holder.ic_folder.setVisibility(View.VISIBLE);
                    // image to prevent the case where one does not exist is
                    // setting that the board
                    if (mImgFolderList != null && mImgFolderList.isEmpty() == false) {
                        // folder drawable acquisition
                        fi = (FolderTreeItem) this.getItem(pos);
                        // folder_img_idx must lie within mImgFolderList; the default -1 throws
                        // IndexOutOfBoundsException.
                        Drawable d = mImgFolderList.get(fi.folder_img_idx);
                        // Drawable which operation does support is on an
                        // invalid
                        // instance Therefore, once this instance mutate ()
                        // target
                        // Changes to drawable
                        d.mutate().setAlpha(255);
                        // setting
                        holder.ic_folder.setImageDrawable(d);

                    }
                }
            } else {
                holder.ic_folder.setVisibility(View.GONE);
            }
        }

        /**
         * @param pos
         *            position
         * @param check
         *            boolean
         */
        @Override
        public void setCheckItem(int pos, boolean check) {
            // pos is a position in the adapter, which lists only rows under expanded folders.
            FolderTreeItem fi = (FolderTreeItem) this.getItem(pos);
            fi.multi_checked = check;
        }

        /**
         * @param pos
         *            position
         * @return fi
         */
        public boolean isCheckItem(int pos) {
            FolderTreeItem fi = (FolderTreeItem) this.getItem(pos);
            return fi.multi_checked;
        }

        /**
         * @param pos
         *            position
         * @param star_check
         *            boolean
         */
        public void setStarMarkCheckItem(int pos, boolean star_check) {
            FolderTreeItem fi = (FolderTreeItem) this.getItem(pos);
            fi.multi_star_checked = star_check;
        }

        /**
         * @param pos
         *            position
         * @return fi
         */
        public boolean isStarMarkCheckItem(int pos) {
            FolderTreeItem fi = (FolderTreeItem) this.getItem(pos);
            return fi.multi_star_checked;
        }
    }

    /**
     * storage process part of the (ListView) base data processing
     * 
     * @param parentNode
     *            treenode
     * @param parentId
     *            startparentId
     */
    private void _set_tree_node(FolderTreeItem parentNode, long parentId) {
        // Each call scans the whole list, so n items take n + 1 scans. Items whose parent chain
        // never reaches 0 are not shown, and a cycle in parent ids recurses without end.
        Vector<FolderTreeItem> v = _searchPidItem(parentId);// group storage
        FolderTreeItem itm = new FolderTreeItem();

        for (FolderTreeItem fi : v) {
            itm = fi;

            // user-created data model (an instance to maintain their own data)
            if (mIsUsingUserData == true) {
                try {
                    // The class needs a public no-argument constructor. Failures are only printed,
                    // and the item is still added without user data.
                    itm.setUserData(Class.forName(mUserDataClassName).newInstance());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // add the element obtained.
            parentNode.addChild(itm);
            _set_tree_node(itm, fi.id);
        }
    }

    // hit data acquisition module
    /**
     * hit data acquisition module
     * 
     * @param pid
     *            pid
     */
    private Vector<FolderTreeItem> _searchPidItem(long pid) {
        Vector<FolderTreeItem> vs = new Vector<FolderTreeItem>();

        // Siblings keep their order from the input list.
        for (FolderTreeItem fi : mFolderList) {
            if (fi.parent_id == pid) {
                vs.add(fi);
            }
        }
        return vs;
    }

    /**
     * get the specified item acquisition
     * 
     * @param pos
     *            position
     * @return FolderTreeItem
     */
    public FolderTreeItem getItem(int pos) {
        return (FolderTreeItem) mTreeAdapter.getItem(pos);
    }

    public FolderTreeItem getItemAtAllList(int pos) {
        return (FolderTreeItem) mTreeAdapter.getItemAtAllList(pos);
    }

    public int getCountAtAllList() {
        // Returns 0 before init, unlike the other accessors that need the adapter.
        return mTreeAdapter == null ? 0 : mTreeAdapter.getCountAtAllList();
    }

    /**
     * set user data
     * 
     * @param pos
     *            position
     * @param userData
     *            userdata
     */
    public void setUserData(int pos, Object userData) {
        // getItemAtPosition goes through the ListView, so header views shift positions here,
        // unlike getItem.
        FolderTreeItem fi = (FolderTreeItem) this.getItemAtPosition(pos);
        fi.setUserData(userData);
    }

    /**
     * get user data preference
     * 
     * @param pos
     *            position
     * @return Object
     */
    public Object getUserData(int pos) {
        FolderTreeItem fi = (FolderTreeItem) this.getItemAtPosition(pos);
        return fi.getUserData();
    }

    /**
     * set the checked status
     * 
     * @param pos
     *            position
     * @param flag
     *            (eg: flag 0)
     */
    public void setCheckItem(int pos, boolean flag) {
        mTreeAdapter.setCheckItem(pos, flag);
    }

    /**
     * get the checked status
     * 
     * @param pos
     *            position
     * @return transfer checked status flag
     */
    public boolean isCheckItem(int pos) {
        return mTreeAdapter.isCheckItem(pos);
    }

    /**
     * set the star checked status
     * 
     * @param pos
     *            position
     * @param flag
     *            (eg: flag 0)
     */
    public void setStarMarkCheckItem(int pos, boolean flag) {
        mTreeAdapter.setStarMarkCheckItem(pos, flag);
    }

    /**
     * get the star checked status
     * 
     * @param pos
     *            position
     * @return transfer checked status flag
     */
    public boolean isStarMarkCheckItem(int pos) {
        return mTreeAdapter.isStarMarkCheckItem(pos);
    }

    /**
     * on frequently used class of folder widget instance developer can set the
     * callback method of onclick event top
     * 
     * @param listener
     *            listener
     */
    public void setItemClickListener(ItemClickListener listener) {
        mItemListener = listener;
        // Rows set their own click listener in getView, so this ListView item-click path is the
        // one used for key presses.
        this.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // on the keypad, click the item at the same time to hear the
                // nagare
                mItemListener.click(pos);
                Log.e("key pad click", "Key pad click");
            }
        });
    }

    /**
     * on the use of the folderlist of CallBack method
     * 
     * @param callback
     *            callback
     */
    public void setSubWidgetEventCallBack(SubWidgetCallBack callback) {
        mSubCallback = callback;
    }

    public void setUserDataClassName(String user_data_classfullname) {
        // Takes effect only for trees built by a later init or refreshFolder.
        mIsUsingUserData = true;
        mUserDataClassName = user_data_classfullname;
    }

    /**
     * public methods are called when using programmatically
     * 
     * @param pos
     *            position
     */
    public void setPosition(int pos) {
        this.setSelection(pos);
    }

    /**
     * public methods are called when using programmatically
     * 
     * @param rowId
     *            the rowid is searched position
     * @return position
     */
    public int getPosition(long rowId) {
        return mTreeAdapter.searchPosition(rowId);
    }

    /**
     * expand board set display method
     * 
     * @param boolState
     *            boolState
     */
    public void setHiddenExIcon(boolean boolState) {
        mHiddenExIcon = boolState;
    }

    /**
     * child folders have this value is set to expand button to hide method
     * 
     * @param boolState
     *            boolState
     */
    public void setHiddenSubExIcon(boolean boolState) {
        mHiddenSubExIcon = boolState;
    }

    /**
     * set to hide the folder image
     * 
     * @param boolState
     *            boolState
     */
    public void setHiddenFolderImg(boolean boolState) {
        mHiddenFolderImg = boolState;
    }

    /**
     * expand setting method
     * 
     * @param boolState
     *            boolState
     */
    public void setExpandDefault(boolean boolState) {
        // Read only by init and refreshFolder, so it must be set before them.
        mExpandDefault = boolState;
    }
    
    /*
     * @param val depth folder setting method 
     */
    public void setFolderDepthPadding(int val) {
        // Applied on the next row bind; existing rows keep their indent until they are bound
        // again.
        FOLDER_GAP_FROM_PARENT_FOLDER = val;
    }
}

/*
 * Adapts a tree of TreeNode objects under a hidden root to a flat list view. mShowItem holds the
 * visible rows in depth-first order. Expanding a node inserts its children right after it, and
 * collapsing removes the deeper rows that follow, so row positions shift after either. mAllItems
 * is built the same way at construction and is not changed afterwards. Subclasses supply getView
 * and setCheckItem.
 */
package com.rentebex.sonyericsson.mail.ui.treeview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Vector;

public abstract class TreeAdapter extends BaseAdapter{
    public static final String TAG = TreeAdapter.class.getName();

    private TreeNode mHead;       // ルートノード
    protected Vector<TreeNode> mShowItem;  // 表示リスト
    /**
     * Snapshot of the rows visible at construction; later expands and collapses do not touch it.
     */
    protected Vector<TreeNode> mAllItems;
    protected int    mLayoutId;   // リストの表示データ1segの表現
    protected Context mContext;   // 呼び出し元アクティビティ


    public TreeAdapter(Context c, int layout_id, TreeNode h) {
        mHead = h;
        mContext = c;
        mLayoutId = layout_id;
        mShowItem = new Vector<TreeNode>();
        mAllItems = new Vector<TreeNode>();
        _init_show_item();
        
    }
    
    public Object getItemAtAllList(int position){
        
        if(mAllItems.size()-1 >= position){
            return mAllItems.get(position);
        }else{
            return null;
        }
    }

    public int getCountAtAllList(){
        return mAllItems.size();
    }
    /**
     * A null child list on the root leaves both lists empty. Children are inserted right after
     * their parent and the loop reaches them next, so expanded nodes at any depth are flattened;
     * e.g. A (expanded, children A1, A2) and B give A, A1, A2, B.
     */
    private void _init_show_item() {
        if (mHead.getChildList() == null) return;
    	mAllItems.addAll(mHead.getChildList());
    	for(int i = 0; i < mAllItems.size(); ++i)
    	{
    		TreeNode n = mAllItems.get(i);
    		if(n.getHasChild() && n.getExpanded()){
    			mAllItems.addAll(i+1, n.getChildList());
    		}    		
    	}
        mShowItem.addAll(mHead.getChildList());

        for(int i = 0; i < mShowItem.size(); ++i) {
            TreeNode n = mShowItem.get(i);
            if(n.getHasChild() && n.getExpanded()) {
                mShowItem.addAll(i+1, n.getChildList());
            }
        }
    }

    public abstract void setCheckItem(int pos, boolean checked);

    public void toggleExpand(int pos) {
        TreeNode n = mShowItem.get(pos);
        // Acts only when toggleExpanded reports a change. prev_d is the toggled node's depth, and
        // rows deeper than it belong to its subtree.
        if(n.toggleExpanded() == true) {
            int prev_d = n.getDepth();

            if(n.getExpanded() == true) {
                // Walks forward from the node, inserting the children of every expanded node it
                // meets, until it reaches a row at the node's depth or shallower. This also
                // reopens grandchildren that were left expanded.
                for(;;) {
                    if(n.getHasChild() && n.getExpanded())
                        mShowItem.addAll(pos+1, n.getChildList());
                    ++pos;
                    if(pos >= mShowItem.size())
                        break;

                    n = mShowItem.get(pos);
                    if(n.getDepth() <= prev_d)
                        break;
                }
            } else {
                // Collapsing removes the following rows while they are deeper; e.g. A(0), A1(1),
                // A2(1), B(0) with A at position 0 becomes A, B.
                ++pos;
                while(pos < mShowItem.size()
                      && mShowItem.get(pos).getDepth() > prev_d) {
                    mShowItem.remove(pos);
                }
            }

            notifyDataSetChanged();
        }
    }


    public void collapseFolder(int position) {
        TreeNode m = mShowItem.get(position);
        // Only an expanded node is collapsed, so calling this on a collapsed row does nothing.
        if (m.getExpanded() && m.toggleExpanded()) {
            int baseDepth = m.getDepth();
            int fromPos = position+1;
            while (fromPos < mShowItem.size() && mShowItem.get(fromPos).getDepth() > baseDepth) {
                mShowItem.remove(fromPos);
            }
            notifyDataSetChanged();
        }
    }

    public void expandFolder(int position) {
        TreeNode m = mShowItem.get(position);
        // The mirror check: only a collapsed node is expanded.
        if (m.getExpanded() == false && m.toggleExpanded()) {
            int prev_d = m.getDepth();
            if (m.getExpanded() == true) {
                for(;;) {
                    if(m.getHasChild() && m.getExpanded())
                        mShowItem.addAll(position+1, m.getChildList());
                    ++position;
                    if(position >= mShowItem.size())
                        break;

                    m = mShowItem.get(position);
                    if(m.getDepth() <= prev_d)
                        break;
                }
            }
            notifyDataSetChanged();
        }
    }
    
    public boolean isHasChild(int position) {
    	boolean result = false;
        TreeNode m = mShowItem.get(position);
        result = m.getHasChild();
        return result;
    }

    public void allToggleExpand() {
        // Rows are toggled from last to first, so rows inserted or removed below the current one
        // never shift the positions still to visit.
        int cnt = getCount();
        while (cnt > 0) {
            toggleExpand(--cnt);
        }
    }

    @Override
    public abstract View getView(int pos, View view, ViewGroup parent);

    @Override
    public int getCount() {
        return mShowItem.size();
    }

    @Override
    public Object getItem(int position) {
        if (mShowItem.size() -1 >= position)
            return mShowItem.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        return mShowItem.get(position).getID();
    }

    public int searchPosition(long targ_id) {
        int pos = 0;
        boolean bfound = false;
        for(TreeNode n : mShowItem) {
            if(n.getID() == targ_id) {
                bfound = true;
                break;
            }
            ++pos;
        }
        // Not found returns 0, the same result as a match on the first row.
        return (bfound == true) ? pos : 0;
    }
};

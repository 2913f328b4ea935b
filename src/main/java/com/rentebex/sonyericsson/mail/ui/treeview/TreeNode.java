package com.rentebex.sonyericsson.mail.ui.treeview;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class TreeNode
{
    static final String TAG = "TreeNode";

    // ID of the node.
    private long mId;
    // ID of the parent node.
    private long mParentId;
    // Whether this node has child.
    private boolean mHasChild;
    // Whether the node is expanded or not.
    private boolean mExpanded;
    // Whether this node has parent.
    private boolean mHasParent;
    // The depth of the node.
    private int mDepth;
    // The children of the node.
    private LinkedList<TreeNode> mChilds;
    // String to be displayed.
    private String mName;
    // User data use for the node.
    private Object mUserData;
    
    public TreeNode()
    {
        this(0, null);
    }
    
    public TreeNode(long id, String name)
    {
        this(id, (long)0, name, false);
    }
    
    public TreeNode(long id, long pid, String name)
    {
        this(id, pid, name, false);
    }

    public TreeNode(long id, long pid, String name, boolean checked)
    {
        mId = id;
        mName = name;
        mHasChild = false;
        mExpanded = true;
        mHasParent = false;
        mDepth = 0;
        mChilds = null;
        mParentId = pid;
    }

    /**
     * add a child node.
     */
    public TreeNode addChild(long id, String name)
    {
        TreeNode node = new TreeNode(id, name);
        addChild(node);
        return node;
    }
    
    /**
     * add a child node.
     */
    public void addChild(TreeNode node)
    {
        
        if (mChilds == null) 
        {
            mChilds = new LinkedList<TreeNode>();
        }

        mChilds.add(node);
        mHasChild = true;
        node.mHasParent = true;
        node.mDepth = mDepth + 1;
    }
    
    /**
     * Clear the node
     */
    public void clearNode()
    {
        if (mChilds != null)
        {
            mChilds.clear();
            mChilds = null;
        }
        mHasChild = false;
    }
    
    /**
     * The string value of the node.
     */
    @Override
    public String toString()
    {
        return mName == null ? "" : mName;
    }

    public long getID()
    {
        return mId;
    }

    public long getParentID()
    {
        return mParentId;
    }

    public boolean getHasChild()
    {
        return mHasChild;
    }

    public boolean getHasParent()
    {
        return mHasParent;
    }
    
    public boolean getExpanded()
    {
        return mExpanded;
    }

    public void setExpanded(boolean e)
    {
        mExpanded = e;
    }

    public boolean toggleExpanded()
    {
        if (mHasChild) {
            mExpanded = !mExpanded;
            return true;
        }
        return false;
    }

    public int getDepth()
    {
        return mDepth;
    }

    public int getChildCnt()
    {
        return mHasChild ? mChilds.size() : 0;
    }
    
    private int _get_expand_child_cnt()
    {
        int cnt = getChildCnt();
        for (Iterator<TreeNode> it = mChilds.iterator(); it.hasNext();) {
            TreeNode node = it.next();
            if (node.mHasChild && node.mExpanded) {
                cnt += node._get_expand_child_cnt();
            }
        }
        return cnt;
    }
    
    public int getExpandChildCnt()
    {
        return mHasChild && mExpanded ? _get_expand_child_cnt() : 0;
    }
    
    public TreeNode getNthItem(int pos)
    {
        TreeNode node = this;
        if (mHasChild) {
            m_pos = pos + 1;
            node = _get_nth_item(this);
        }
        return node;
    }
    
    private static int m_pos;
    private TreeNode _get_nth_item(TreeNode node) 
    {
        for (Iterator<TreeNode> it = node.mChilds.iterator(); it.hasNext();) {
            TreeNode n = it.next();
            if (--m_pos <= 0) {
                return n;
            } else if (n.mHasChild && n.mExpanded) {
                n = n._get_nth_item(n);
                if (n != null) {
                    return n;
                } 
            }
        }
        return null;
    }
    
    /**
     * Get the list of the child nodes.
     */
    public Collection<TreeNode> getChildList()
    {
        return mChilds;
    }

    /**
     * Set the user data.
     * 
     * @param obj The user data.
     */
    public void setUserData(Object obj)
    {
        mUserData = obj;
    }

    /**
     * Get the user data.
     * 
     * @return The user data.
     */
    public Object getUserData()
    {
        return mUserData;
    }
}

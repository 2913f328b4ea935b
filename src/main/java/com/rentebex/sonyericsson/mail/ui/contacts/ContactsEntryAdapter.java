package com.rentebex.sonyericsson.mail.ui.contacts;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Adapter over a list of sections, each a list of entries, shown one after the other.
 */
public abstract class ContactsEntryAdapter<E extends ContactsEntryAdapter.Entry> extends BaseAdapter {

    /**
     * The eas_contacts columns in the order the contact screens read them by index.
     */
    public static final String[] CONTACT_PROJECTION = new String[] {
        "_id", "file_as", "first_name", "middle_name", "last_name", "picture",
        "mobile_phone", "home_phone", "home2_phone", "work_phone", "work2_phone", "home_fax",
        "work_fax", "car_phone", "radio_phone", "company_main_phone", "pager", "assistant_phone",
        "email1", "email2", "email3",
        "work_street", "work_city", "work_state", "work_postal_code", "work_country",
        "home_street", "home_city", "home_state", "home_postal_code", "home_country",
        "other_street", "other_city", "other_state", "other_postal_code", "other_country",
        "company", "department", "job_title", "im_address", "im_address2", "im_address3",
        "office_location", "body", "nick_name", "spouse", "assistant_name", "manager_name",
        "web_page", "categories_index",
    };

    /**
     * One row. kind is -3 for a separator, -2 SMS, -1 other, 1 email, 5 phone.
     */
    public static class Entry {
        public String label;
        public String data;
        public Uri uri;
        public long id = 0;
        public int kind;
        public int maxLines = 1;
    }

    protected Context mContext;
    protected LayoutInflater mInflater;
    protected ArrayList<ArrayList<E>> mSections;
    protected boolean mSeparators;

    ContactsEntryAdapter(Context context, ArrayList<ArrayList<E>> sections, boolean separators) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSections = sections;
        mSeparators = separators;
    }

    /**
     * The entry at the position counted over all sections, or null past the end. With separators,
     * each section starts with its separator entry (kind -3), and a section holding nothing else
     * is left out.
     */
    public static <E extends Entry> E getEntry(ArrayList<ArrayList<E>> sections, int position,
            boolean separators) {
        for (ArrayList<E> section : sections) {
            int size = section.size();
            if (separators && size == 1) {
                continue;
            }
            if (position < size) {
                return section.get(position);
            }
            position -= size;
        }
        return null;
    }

    public void setSections(ArrayList<ArrayList<E>> sections, boolean separators) {
        mSections = sections;
        mSeparators = separators;
        notifyDataSetChanged();
    }

    public final int getCount() {
        int count = 0;
        for (ArrayList<E> section : mSections) {
            int size = section.size();
            if (!mSeparators || size != 1) {
                count += size;
            }
        }
        return count;
    }

    public final Object getItem(int position) {
        return getEntry(mSections, position, mSeparators);
    }

    public final long getItemId(int position) {
        E entry = getEntry(mSections, position, mSeparators);
        return entry != null ? entry.id : -1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(position, parent);
        bindView(view, getEntry(mSections, position, mSeparators));
        return view;
    }

    protected abstract View newView(int position, ViewGroup parent);

    protected abstract void bindView(View view, E entry);
}

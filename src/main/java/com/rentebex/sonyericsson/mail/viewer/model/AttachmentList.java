/*
 * A Parcelable list of attachment descriptions that can be passed between Android components in an
 * Intent or Bundle. Each Attachment writes its five fields in a fixed order, and its Parcel
 * constructor reads them back in the same order. The list is written as a typed list and rebuilt
 * by CREATOR into a fresh ArrayList. showAttachment walks the entries through a begin, action, end
 * callback.
 */
package com.rentebex.sonyericsson.mail.viewer.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AttachmentList implements Parcelable {

    public static class Attachment implements Parcelable {
        public String filename;
        public String filePath;
        public String contentType;
        public long fileSize;
        public boolean downloadStatus; // True if attachment was downloaded, false otherwise.

        public Attachment(String filename, String filePath, String contentType, long fileSize, boolean downloadStatus) {
            this.filename = filename;
            this.filePath = filePath;
            this.contentType = contentType;
            this.fileSize = fileSize;
            this.downloadStatus = downloadStatus;
        }

        /**
         * The read order must match writeToParcel field for field; changing only one side shifts
         * every later value.
         */
        public Attachment(Parcel in) {
            filename = in.readString();
            filePath = in.readString();
            contentType = in.readString();
            fileSize = in.readLong();
            // The boolean is carried as an int, 1 for true and 0 for false.
            downloadStatus = in.readInt() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(filename);
            dest.writeString(filePath);
            dest.writeString(contentType);
            dest.writeLong(fileSize);
            dest.writeInt(downloadStatus ? 1 : 0);
        }

        /**
         * Required by Parcelable; the list's CREATOR passes it to readTypedList to rebuild each
         * entry.
         */
        public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {

            @Override
            public Attachment createFromParcel(Parcel in) {
                return new Attachment(in);
            }

            @Override
            public Attachment[] newArray(int size) {
                return new Attachment[size];
            }
        };

    }

    /**
     * begin runs once, action runs once per attachment in list order, and end runs once, even when
     * the list is empty.
     */
    public interface CallbackAttachment {
        void begin();

        void action(Attachment attachment);

        void end();
    }

    private ArrayList<Attachment> mAttachments = null;

    /**
     * Stores the given list itself rather than a copy, so later changes by the caller show
     * through.
     */
    public AttachmentList(ArrayList<Attachment> attachments) {
        mAttachments = attachments;
    }

    public AttachmentList() {
        mAttachments = new ArrayList<Attachment>();
    }

    public void add(String filename, String filePath, String contentType, long fileSize, boolean downloadStatus) {
        mAttachments.add(new Attachment(filename, filePath, contentType, fileSize, downloadStatus));
    }

    public boolean hasAttachment() {
        return !mAttachments.isEmpty();
    }

    public void showAttachment(CallbackAttachment callbackAttachment) {
        callbackAttachment.begin();
        // The size is read once, so attachments added during the callbacks are not visited.
        for (int i = 0, len = mAttachments.size(); i < len; ++i) {
            callbackAttachment.action(mAttachments.get(i));
        }
        callbackAttachment.end();
    }

    public Attachment getAttachmentByIndex(int index) {
        // An out-of-range index throws IndexOutOfBoundsException from ArrayList.
        return mAttachments.get(index);
    }

    public int Size() {
        return mAttachments.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the count, then each attachment through its own writeToParcel.
        dest.writeTypedList(mAttachments);
    }

    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<AttachmentList> CREATOR = new Parcelable.Creator<AttachmentList>() {

        @Override
        public AttachmentList createFromParcel(Parcel source) {
            ArrayList<Attachment> attachments = new ArrayList<Attachment>();
            // Fills the new list using Attachment.CREATOR, mirroring writeTypedList above.
            source.readTypedList(attachments, Attachment.CREATOR);
            AttachmentList r = new AttachmentList(attachments);
            return r;
        }

        @Override
        public AttachmentList[] newArray(int size) {
            return new AttachmentList[size];
        }
    };
}

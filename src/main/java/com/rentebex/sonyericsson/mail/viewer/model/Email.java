/*
 * Holds one parsed e-mail message as a MIME parser fills it in. Header setters read values from
 * MimeHeaders, body setters read decoded streams, and image and attachment parts are written to
 * files under a per-message save directory. Subclasses supply the two database hooks:
 * prepareAttachment returns a row id, and beSavingAttachmentToDatabase is called only when that id
 * is positive. Call order matters: setMessageId moves the save directory, so it must run before
 * any part is saved, and replaceInlineImage rewrites the HTML only after the HTML body and all
 * inline images are in. Flags appended during parsing, together with the count of cid: references,
 * drive isTruncated.
 */
package com.rentebex.sonyericsson.mail.viewer.model;

import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.Address;
import com.rentebex.sonyericsson.mail.engine.Utils;
import android.util.Base64;
import com.rentebex.sonyericsson.mail.providers.EasLocalFileProvider;
import com.rentebex.sonyericsson.mail.viewer.utils.MailDateFormat;
import com.rentebex.sonyericsson.mail.viewer.utils.MimeUtility;
import com.rentebex.sonyericsson.mail.viewer.utils.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.www.mime.MimeHeaders;

public abstract class Email {

    /* Commonly used header names */
    public static final String SUBJECT = "subject";
    public static final String CC = "cc";
    public static final String TO = "to";
    public static final String FROM = "from";
    public static final String BCC = "bcc";
    public static final String DATE = "date";
    public static final String MESSAGE_ID = "message-id";
    public static final String IMPORTANCE = "importance";
    public static final String EMPTY_TEXT = "";
    private static final String TEMP_FILENAME = "TMEP_";
    /**
     * Captures the content id in each src="cid:..." attribute; the lazy group stops at the first
     * closing quote, so src="cid:a@b" yields a@b.
     */
    private static final Pattern INLINE_IMAGE_TAG_PATTERN = Pattern.compile("src=\"cid:(.*?)\"");

    /**
     * Bit flags OR-ed into mFlags by appendFlags; each is a distinct power of two so several can
     * be set at once, e.g. TEXT_HTML|INLINE_ATTACHMENT gives 10.
     */
    public static final int NORMAL_ATTACHMENT = 1;
    public static final int TEXT_HTML = 2;
    public static final int TEXT_PLAIN = 4;
    public static final int INLINE_ATTACHMENT = 8;
    public static final int MULTI_ATTACHMENT = 16;

    /**
     * Only these three values are ever stored in mImportance.
     */
    private static final int HIGH_IMPORTANCE = 0;
    private static final int NORMAL_IMPORTANCE = 1;
    private static final int LOW_IMPORTANCE = 2;

    /**
     * The main body message.
     */
    private String mText = null;
    private String mHtml = null;

    /**
     * Maps each saved inline image's Content-ID header value, brackets included, to its file path;
     * brackets are stripped only when the HTML is matched.
     */
    HashMap<String, String> mInlineImage;
    /**
     * Directory where parts are written; starts as the constructor path and is replaced by a
     * per-message subdirectory once setMessageId runs.
     */
    private String mSavePath = null;

    /**
     * The Email information.
     */
    private Date mDate = Calendar.getInstance().getTime();
    private Address mFrom;
    private Address[] mTo;
    private Address[] mCc;
    private Address[] mBcc;
    private String mMessageId;
    private String mSubject;
    /**
     * Base directory kept unchanged so setMessageId can rebuild mSavePath from it each time.
     */
    private String mEmlPath;

    /**
     * The attachment file.
     */
    ArrayList<String> mAttachmentFiles;
    private AttachmentList mAttachmentList;
    /**
     * Sampled once at construction; when false, no image or attachment is written and attachment
     * paths stay null.
     */
    private boolean mUseSDCard;
    private int mImportance;

    private int mFlags = 0;
    /**
     * Number of cid: references found in the HTML body, compared with the number of saved inline
     * images in isTruncated.
     */
    private int mInlineImageCount = 0;
    private long mMessageRid;

    /**
     * Returns a database row id for the part; a value of zero or less means no row-id file prefix
     * and no later database call.
     */
    protected abstract long prepareAttachment(String filename, String contentId);
    protected abstract void beSavingAttachmentToDatabase(String fileName, long rId, long size);

    /**
     * The directory is made only when storage is mounted, and with mkdir, which creates just the
     * final path level.
     */
    public Email(String savePath, long messageId) {
        mEmlPath = savePath;
        mSavePath = savePath;
        mUseSDCard = Utility.isSdCardMounted();
        if (mUseSDCard) {
            File file = new File(savePath);
            if(!file.exists())
                file.mkdir();
        }
        mImportance = NORMAL_IMPORTANCE;
        mInlineImage  = new HashMap<String, String>();
        mAttachmentFiles = new ArrayList<String>();
        mAttachmentList = new AttachmentList();
        mMessageRid = messageId;
        mMessageId = null;
    }

    /**
     * Reads the HTML body and counts its inline image references.
     */
    public void setHtmlBody(InputStream io, String charset) {
        mHtml = Utility.getInputStreamToStringByCharset(io, charset);
        if(!TextUtils.isEmpty(mHtml)) {
            Matcher m = INLINE_IMAGE_TAG_PATTERN.matcher(mHtml);
            // The count is reset only for a non-empty body, so a later HTML part replaces both
            // body and count, while an empty one keeps the previous count.
            mInlineImageCount = 0;
            while (m.find()) {
                mInlineImageCount++;
            }
        }
    }

    /**
     * Reads the plain text body and converts it to HTML.
     */
    public void setTextBody(InputStream io, String charset) {
        mText = Utility.getInputStreamToStringByCharset(io, charset);
        if(!TextUtils.isEmpty(mText)) {
            // Conversion runs only for non-empty text, so getBody can return this text as markup
            // in place of the HTML body.
            mText = Utility.textToHtml(mText);
        }
    }

    /**
     * True even for an empty HTML string, unlike getBody and getBodyType, which test for
     * emptiness.
     */
    public boolean hasHtml() {
        return mHtml != null;
    }
    /**
     * Picks the file name from Content-Location, else from a name="..." parameter in Content-Type,
     * else from the Base64 of the Content-ID bytes; e.g. image/png; name="a.png" becomes
     * image/png;name="a.png", giving a.png. The file is built with row id -1, so it gets no
     * prefix, and nothing happens when storage is unmounted.
     */
    public void decodeImageAndSave(MimeHeaders mh, InputStream io) {
        if (mUseSDCard) {
            String contentTransferEncodeing = mh.getValue("content-transfer-encoding");
            String contentId = mh.getValue("content-id");
            String contentType = mh.getValue("content-type");
            String locationId = mh.getValue("content-location");
            String fullPath;

            if(!TextUtils.isEmpty(locationId)) {
                fullPath = makeFullPath(-1, locationId);
            } else {
                if (!TextUtils.isEmpty(contentType)) {
                    // Spaces are removed first so the search for name=" also matches name = "
                    // written with spaces.
                    contentType = contentType.replace(" ", "");
                    int start = contentType.indexOf("name=\"");
                    // The offset 6 is the length of name=", so the closing quote is searched for
                    // right after the opening one.
                    int end = contentType.indexOf("\"", start + 6);
                    if (start != -1 && end != -1) {
                        locationId = contentType.substring(start + 6, end);
                        fullPath = makeFullPath(-1, locationId);
                    } else {
                        fullPath = makeFullPath(-1, Base64.encodeToString(contentId.getBytes(), Base64.NO_WRAP));
                    }
                } else {
                    fullPath = makeFullPath(-1, Base64.encodeToString(contentId.getBytes(), Base64.NO_WRAP));
                }
            }
            boolean bSuccess = MimeUtility.saveFile(io, fullPath, contentTransferEncodeing, true);
            // The map entry and the database calls happen only after the file was written
            // successfully.
            if (bSuccess) {
                mInlineImage.put(contentId, fullPath);
                long rowId = prepareAttachment(locationId, contentId);
                if (rowId > 0) {
                    // Inline images are recorded with size 0, unlike saveAttachment, which
                    // measures the written file.
                    beSavingAttachmentToDatabase(locationId, rowId, 0);
                }
            }
        }
    }

    /**
     * Removes every angle bracket, so <abc@host> becomes abc@host, the bare form used in cid:
     * URLs.
     */
    private String cutBracket(String contentId) {
        return contentId.replace("<", "").replace(">", "");
    }
    /**
     * Replaces every occurrence of the exact src="cid:id" attribute with a content URI built from
     * the file path; references written any other way stay as they are.
     */
    private void replaceImageTags(String contentId, String fullPath) {
        if (contentId == null || TextUtils.isEmpty(mHtml)) {
            return;
        }

        String target = "src=\"cid:" + cutBracket(contentId) + "\"";
        String replacement = "src=\"" + EasLocalFileProvider.constructRawUri(fullPath, null) + "\"";
        mHtml = mHtml.replace(target, replacement);
    }

    /**
     * Builds mSavePath/[rowId_]name; e.g. row 12 and name a/b.txt give <save>/12_a_b.txt, while
     * row 0 or -1 gives <save>/a_b.txt. It also creates the save directory if missing, because
     * setMessageId may have moved mSavePath after construction.
     */
    protected String makeFullPath(long rowId, String locationId){
        StringBuffer buff = new StringBuffer();
        buff.append(mSavePath);
        buff.append("/");
        if(rowId > 0){
            buff.append(rowId);
            buff.append("_");
        }
        buff.append(toFileName(locationId));

        File file = new File(mSavePath);
        if(!file.exists())
            file.mkdir();

        return buff.toString();
    }

    /**
     * Replaces / and \ with _ so the name stays a single path segment, and turns . and .. into _
     * and __; null is returned as null.
     */
    private static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        String fileName = name.replace('/', '_').replace('\\', '_');
        if (fileName.equals(".") || fileName.equals("..")) {
            fileName = fileName.replace('.', '_');
        }
        return fileName;
    }

    public void setSubject(MimeHeaders mh) {
        mSubject = mh.getValue(SUBJECT);
        if (mSubject != null) {
            // Decodes RFC 2047 encoded words in the subject.
            mSubject = Utils.RFC2047.decodeText(mSubject);
        }
    }

    public void setCc(MimeHeaders mh) {
        String cc = mh.getValue(CC);
        // A missing header passes null to the address parser.
        mCc = Utility.makeAddressHashMap(cc);
    }

    public void setTo(MimeHeaders mh) {
        String to = mh.getValue(TO);
        mTo = Utility.makeAddressHashMap(to);
    }

    public void setFrom(MimeHeaders mh) {
        String from = mh.getValue(FROM);
        Address[] address = Utility.makeAddressHashMap(from);
        // Only the first sender is kept; an empty or absent From header yields the placeholder
        // Unknown address.
        if (address != null && address.length > 0) {
            mFrom = address[0];
        } else {
            mFrom = new Address("Unknown", "Unknown");
        }
    }

    public void setBcc(MimeHeaders mh) {
        String bcc = mh.getValue(BCC);
        mBcc = Utility.makeAddressHashMap(bcc);
    }

    public void setDate(MimeHeaders mh) {
        String strDate = mh.getValue(DATE);
        MailDateFormat dateFormat = new MailDateFormat();
        // Any parse failure, including a missing Date header, is only printed and leaves the
        // previous date in place.
        try {
            mDate = dateFormat.parse(strDate);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public String getMessageId() {
        return mMessageId;
    }

    /**
     * A null id is stored as empty text, and the save directory becomes the base path plus /eml
     * and the id's String.hashCode. The hash can be negative, so the suffix may carry a minus
     * sign, and two ids with equal hashes share one directory.
     */
    public void setMessageId(String messageId) {
        mMessageId = messageId;
        if (mMessageId == null) {
            mMessageId = EMPTY_TEXT;
        }
        mSavePath = mEmlPath + "/eml" + mMessageId.hashCode();
    }

    public void setMessageId(MimeHeaders mh) {
        setMessageId(mh.getValue(MESSAGE_ID));
    }

    public void setImportance(MimeHeaders mh) {
        String importance = mh.getValue(IMPORTANCE);
        // Matching is case-insensitive; any other value, or no header, resets to normal.
        if ("high".equalsIgnoreCase(importance)) {
            mImportance = HIGH_IMPORTANCE;
        } else if ("low".equalsIgnoreCase(importance)) {
            mImportance = LOW_IMPORTANCE;
        } else {
            mImportance = NORMAL_IMPORTANCE;
        }
    }

    public int getBodyType() {
        // Returns TEXT_HTML for a non-empty HTML body, otherwise the literal 1, whether or not a
        // text body exists.
        return !TextUtils.isEmpty(mHtml) ? TEXT_HTML : 1;
    }

    public int getImportance() {
        return mImportance;
    }

    public String getBody() {
        // HTML wins over text; with neither, empty text is returned rather than null.
        return !TextUtils.isEmpty(mHtml) ? mHtml :
                !TextUtils.isEmpty(mText) ? mText :
                    EMPTY_TEXT;
    }

    public String getSubject() {
        return mSubject;
    }

    public Address[] getCc() {
        return mCc;
    }

    public Address[] getTo() {
        return mTo;
    }

    public Address getFrom() {
        // Assigns the placeholder lazily when setFrom was never called, so callers never get null.
        if (mFrom == null) {
            mFrom = new Address("Unknown", "Unknown");
        }
        return mFrom;
    }

    public Address[] getBcc() {
        return mBcc;
    }

    public Date getDate() {
        return mDate;
    }

    public boolean hasAttachment() {
        return mAttachmentList.hasAttachment();
    }

    /**
     * Replaces cid: references in the HTML body with the saved inline images.
     */
    public void replaceInlineImage() {
        // Each pass replaces one id's references in mHtml, so this must follow setHtmlBody and
        // every decodeImageAndSave call.
        Set<String> s = mInlineImage.keySet();
        Iterator<String> it = s.iterator();
        while(it.hasNext()) {
            String id = it.next();
            replaceImageTags(id, mInlineImage.get(id));
        }
    }

    /**
     * Saves an attachment part and adds it to the attachment list.
     */
    public void saveAttachment(MimeHeaders mh, InputStream io, String filename) {
        String contentTransferEncodeing = mh.getValue("content-transfer-encoding");
        String locationId = mh.getValue("content-location");
        String contentDescription = mh.getValue("content-description");
        String contentDisp = mh.getValue("content-disposition");
        String contentType = mh.getValue("content-type");
        String targetFileName = null;
        long fileSize = 0;
        boolean downloadStatus = false;
        // Name selection runs only when a Content-Disposition header exists: its filename
        // parameter, else the caller's name, else Content-Description when there is no
        // Content-Location, else unknown.eml for message/rfc822, and finally unknown. Without the
        // header targetFileName stays null.
        if (contentDisp != null) {
            if (!TextUtils.isEmpty(contentDisp)) {
                try {
                    targetFileName = MimeUtility.getHeaderParameter(contentDisp, "filename");
                } catch (Exception e) {
                }
            }
            if(TextUtils.isEmpty(targetFileName)) {
                if(!TextUtils.isEmpty(filename)) {
                    targetFileName = filename;
                } else if(TextUtils.isEmpty(locationId)) {
                    targetFileName = contentDescription;
                }
            }

            if (contentType != null && TextUtils.isEmpty(targetFileName)) {
                if (contentType.equalsIgnoreCase("message/rfc822")) {
                    targetFileName = "unknown.eml";
                }
            }

            if (!TextUtils.isEmpty(targetFileName)) {
                targetFileName = Utils.RFC2047.decodeText(targetFileName);
            }

            if (TextUtils.isEmpty(targetFileName)) {
                targetFileName = "unknown";
            }
        }

        String fullPath = null;
        if(mUseSDCard) {
            // The row id is fetched before the path is built, so a positive id prefixes the file
            // name.
            long rowId = prepareAttachment(targetFileName, null);
            fullPath = makeFullPath(rowId, targetFileName);
            int size = 0;
            // Looks for an earlier attachment with the same name; if one is found and a file
            // already sits at the path, size becomes 1, so report.pdf becomes 1_report.pdf. The
            // loop stops at the first match, so size never exceeds 1 and a third copy is also
            // prefixed 1_.
            for (int i = 0; i < mAttachmentFiles.size(); i++) {
                if (TextUtils.equals(mAttachmentFiles.get(i), targetFileName)) {
                    if (new File(fullPath).exists()) {
                        size++;
                    }
                    break;
                }
            }

            if (size != 0) {
                if (new File(fullPath).exists()) {
                    targetFileName = size + "_" + targetFileName;
                    fullPath = makeFullPath(rowId, targetFileName);
                }
            }
            // The final name is recorded for later duplicate checks even if the save below fails.
            mAttachmentFiles.add(targetFileName);
            downloadStatus = MimeUtility.saveFile(io, fullPath, contentTransferEncodeing, false);
            if (downloadStatus) {
                // fileSize is still 0 here, so the size always comes from the written file's
                // length.
                if (fileSize == 0) {
                    fileSize = (new File(fullPath)).length();
                }
                if (rowId > 0) {
                    beSavingAttachmentToDatabase(targetFileName, rowId, fileSize);
                }
            }
        }

        // The entry is added even when storage is unmounted or saving failed; fullPath is then
        // null or downloadStatus false.
        mAttachmentList.add(targetFileName, fullPath, contentType, fileSize, downloadStatus);
    }

    /**
     * Parses a disposition such as attachment; filename="A.txt"; size=10; giving A.txt and 10.
     * Spaces are removed and a lowercase copy is searched, but values are cut from the original so
     * the file name keeps its case. The size is read only when another semicolon follows it, and a
     * first token other than attachment, or no semicolon at all, throws IOException.
     */
    static class ParseContentDisposition {
        private long mFileSize = 0;
        private String mFileName = null;
        public ParseContentDisposition(String contentDisp) throws Exception {
            String origline = contentDisp.replace(" ", "");
            String s = origline.toLowerCase();
            int start = 0;
            int end = s.indexOf(";");

            if (start != -1 && end != -1) {
                String par1 = s.substring(start, end);
                if (par1.equals("attachment")) {
                    start = s.indexOf("filename=\"", end);
                    end = s.indexOf("\"", start + 10);
                    if (start != -1 && end != -1) {
                        mFileName = origline.substring(start + 10, end);
                    }

                    start = s.indexOf("size=");
                    end = s.indexOf(";", start + 5);
                    if (start != -1 && end != -1) {
                        String fileSize = origline.substring(start + 5, end);
                        mFileSize = Long.valueOf(fileSize);
                    }
                } else {
                    throw new IOException("attachment not match");
                }
            } else {
                throw new IOException("end reached");
            }
        }

        public String getFileName() {
            // Falls back to TEMP_ when no quoted filename was found.
            return mFileName == null ? "TEMP_" : mFileName;
        }

        public long getFileSize() {
            return mFileSize;
        }
    }

    public void showAttachment(AttachmentList.CallbackAttachment callbackAttachment) {
        mAttachmentList.showAttachment(callbackAttachment);
    }

    public AttachmentList getAttachmentList() {
        return mAttachmentList;
    }

    public boolean isHighImportance() {
        return mImportance == HIGH_IMPORTANCE;
    }

    public boolean isLowImportance() {
        return mImportance == LOW_IMPORTANCE;
    }

    public boolean isNormalImportance() {
        return mImportance == NORMAL_IMPORTANCE;
    }

    /**
     * The passed value is replaced only for multipart top-level messages. With inline images
     * (counted cid: references or an image part flag) the result is true when fewer images were
     * saved than referenced, e.g. 3 references and 2 saved gives true. Otherwise a normal
     * attachment flag gives false, and in every other case the argument is returned unchanged.
     */
    public boolean isTruncated(boolean allMimeTruncated) {
        if ((mFlags & Email.MULTI_ATTACHMENT) != 0) {
            if ((mInlineImageCount > 0) || ((mFlags & INLINE_ATTACHMENT) > 0)) {
                int downloadedInlineImageSize = mInlineImage.size();
                if (downloadedInlineImageSize < mInlineImageCount) {
                    allMimeTruncated = true;
                } else {
                    allMimeTruncated = false;
                }
            } else if ((mFlags & NORMAL_ATTACHMENT) > 0) {
                allMimeTruncated = false;
            }
        }
        return allMimeTruncated;
    }

    /**
     * Flags only accumulate; nothing clears them.
     */
    public void appendFlags(int flag) {
        mFlags |= flag;
    }
}

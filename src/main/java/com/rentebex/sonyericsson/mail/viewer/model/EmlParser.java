/*
 * Parses an EML stream into an Email. The top-level headers are read, and each header key is
 * handed to the matching Email setter or, for Content-Type, to body, image or attachment handling,
 * while boundary parameters are collected. Boundaries are then walked with MultipartInputStream,
 * recursing into nested multiparts, and finally cid: image references in the HTML are rewritten.
 * The onlyHtmlCheck mode still records part flags but reads no bodies and saves no files, and
 * attachments are saved only after useAttachment(true). One Email is shared by all recursion
 * levels, so later parts overwrite earlier bodies.
 */
package com.rentebex.sonyericsson.mail.viewer.model;

import android.content.Context;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.viewer.utils.MimeUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import org.w3c.www.mime.MimeHeaders;
import org.w3c.www.mime.MimeHeadersFactory;
import org.w3c.www.mime.MimeParser;
import org.w3c.www.mime.MimeParserException;
import org.w3c.www.mime.MimeType;
import org.w3c.www.mime.MimeTypeFormatException;
import org.w3c.www.mime.MultipartInputStream;

public class EmlParser {

    /* Commonly used mime types */
    private static MimeType TEXT_PLAIN = MimeType.TEXT_PLAIN;
    private static MimeType TEXT_HTML = MimeType.TEXT_HTML;

    MimeHeadersFactory mHeadFactory;
    Email mEmail;
    private boolean mUseAttachment;
    private boolean mComeNormalAttachement;
    private boolean mOnlyHtmlCheck;
    /**
     * Private; instances come from the createMIME and createSMIME factories, which choose the
     * Email subclass.
     */
    private EmlParser(Email mail, boolean onlyHtmlCheck) {
       mEmail = mail;
       mHeadFactory = new MimeHeadersFactory();
       mOnlyHtmlCheck = onlyHtmlCheck;
    }

    /**
     * Uses 0 as the message row id.
     */
    public static EmlParser createMIME(String path, boolean onlyHtmlCheck) {
       Email email = new MimeEmail(path, 0);
       return new EmlParser(email, onlyHtmlCheck);
    }

    public static EmlParser createMIME(long messageId, String path, boolean onlyHtmlCheck) {
        Email email = new MimeEmail(path, messageId);
        return new EmlParser(email, onlyHtmlCheck);
     }

    public static EmlParser createSMIME(Context context, long messageId, String path, boolean onlyHtmlCheck) {
        Email email = new SMimeEmail(context, messageId, path);
        return new EmlParser(email, onlyHtmlCheck);
    }

    /**
     * True once a part whose disposition contains attachment and has no Content-ID has been met.
     */
    public boolean isHasHtmlOrText() {
        return mComeNormalAttachement;
    }

    /**
     * Reads one header block from the stream, applies each header through itemParse, and returns
     * the boundaries found; bFirst is true only for the message's top-level headers.
     */
    private ArrayList<byte[]> parse(InputStream io, MimeHeadersFactory headFactory, boolean bFirst) throws MimeTypeFormatException, MimeParserException, IOException {
       ArrayList<byte[]> boundaryArray = new ArrayList<byte[]>();
       MimeParser mp = new MimeParser(io,headFactory);
       MimeHeaders mh = (MimeHeaders)mp.parse();

       Enumeration<?> e = mh.enumerateHeaders();
       if(e != null) {
           // The message id is set before other headers are handled, so the save directory is
           // fixed before any image or attachment in this block is written into it.
           String messageId  = mh.getValue(Email.MESSAGE_ID);
           if (messageId != null) {
               mEmail.setMessageId(messageId);
           }
           while(e.hasMoreElements()) {
               String key = e.nextElement().toString();
               itemParse(io, boundaryArray, mh, key, bFirst);
           }
       }
       return boundaryArray;
    }

    /**
     * Rewrites a Content-Type whose type is the literal null into application/octet-stream,
     * keeping only the first parameter; e.g. null; name=x becomes " application/octet-stream;
     * name=x". Other values pass through unchanged.
     */
    private String checkContentTypeNull(String spec) {
        String retSpec;
        String default_spec = "application/octet-stream";
        String[] results = spec.trim().split(";");
        if (results[0].equals("null") && results.length > 1) {
            retSpec = String.format(" %s;%s", default_spec, results[1]);
        } else if (results[0].equals("null")) {
            retSpec = " " + default_spec;
        } else {
            retSpec = spec;
        }
        return retSpec;
    }

    private void itemParse(InputStream io, ArrayList<byte[]> boundaryArray, MimeHeaders mh, String key, boolean bFirst) throws MimeTypeFormatException, IOException {
        if (key.equalsIgnoreCase("content-type")) {
            String checkTypeVal = checkContentTypeNull(mh.getValue(key));
            MimeType MT = new MimeType(checkTypeVal);
            // Only the top-level Content-Type sets MULTI_ATTACHMENT, and only for mixed, related
            // or alternative subtypes.
            if (bFirst) {
                String subType = MT.getSubtype();
                if ("mixed".equalsIgnoreCase(subType) || "related".equalsIgnoreCase(subType) || "alternative".equalsIgnoreCase(subType)) {
                    mEmail.appendFlags(Email.MULTI_ATTACHMENT);
                }
            }

            // A multipart part contributes its boundary for later walking; only parts without a
            // boundary have their body handled here.
            String boundary = MT.getParameterValue("boundary");
            if(boundary != null) {
                boundaryArray.add(MT.getParameterValue("boundary").getBytes());
            } else {
                String charset = MimeUtility.getCharset(MT);
                String contentTransferEncodeing = mh.getValue("content-transfer-encoding");
                String contentDisp = mh.getValue("content-disposition");
                String contentType = mh.getValue("content-type");
                String contentId = mh.getValue("content-id");
                boolean isAttachment;


                // A part counts as an attachment when its disposition contains the text attachment
                // anywhere.
                if (contentDisp == null) {
                    isAttachment = false;
                } else if (contentDisp.indexOf("attachment") >= 0) {
                    isAttachment = true;
                } else {
                    isAttachment = false;
                }

                // An embedded message/rfc822 part sets NORMAL_ATTACHMENT even when its disposition
                // does not mark it as an attachment.
                if (contentType != null && contentType.equalsIgnoreCase("message/rfc822")) {
                    mEmail.appendFlags(Email.NORMAL_ATTACHMENT);
                }

                // Branch order matters: a disposition attachment that has a Content-ID falls
                // through to the HTML, text and image checks, so such an image is handled as
                // inline.
                if(isAttachment && TextUtils.isEmpty(contentId)) {
                    mComeNormalAttachement = true;
                    mEmail.appendFlags(Email.NORMAL_ATTACHMENT);
                    if (!mOnlyHtmlCheck && mUseAttachment) {
                       mEmail.saveAttachment(mh, io, MT.getParameterValue("name")); 
                    }
                } else if (MT.equiv(TEXT_HTML)) {
                    mEmail.appendFlags(Email.TEXT_HTML);
                    if (!mOnlyHtmlCheck) {
                        InputStream bodyStream = MimeUtility.decodeBody(io, contentTransferEncodeing);
                        mEmail.setHtmlBody(bodyStream, charset);
                        // The decoded stream is closed only when decodeBody returned one.
                        if (bodyStream != null) {
                            bodyStream.close();
                        }
                    }
                } else if (MT.equiv(TEXT_PLAIN)) {
                    mEmail.appendFlags(Email.TEXT_PLAIN);
                    if (!mOnlyHtmlCheck) {
                        InputStream bodyStream = MimeUtility.decodeBody(io, contentTransferEncodeing);
                        mEmail.setTextBody(bodyStream, charset);
                        if (bodyStream != null) {
                            bodyStream.close();
                        }
                    }
                } else if ("image".equals(MT.getType())) {
                    mEmail.appendFlags(Email.INLINE_ATTACHMENT);
                    if (!mOnlyHtmlCheck) {
                        mEmail.decodeImageAndSave(mh, io);
                    }
                }
            }
        } else if (key.equalsIgnoreCase(Email.SUBJECT)) {
            mEmail.setSubject(mh);
        } else if (key.equalsIgnoreCase(Email.CC)) {
            mEmail.setCc(mh);
        } else if (key.equalsIgnoreCase(Email.TO)) {
            mEmail.setTo(mh);
        } else if (key.equalsIgnoreCase(Email.FROM)) {
            mEmail.setFrom(mh);
        } else if (key.equalsIgnoreCase(Email.BCC)) {
            mEmail.setBcc(mh);
        } else if (key.equalsIgnoreCase(Email.DATE)) {
            mEmail.setDate(mh);
        } else if (key.equalsIgnoreCase(Email.MESSAGE_ID)) {
            mEmail.setMessageId(mh);
        } else if (key.equalsIgnoreCase(Email.IMPORTANCE)) {
            mEmail.setImportance(mh);
        }
    }

    /**
     * For a single-part message no boundaries are found, so neither the part walk nor inline image
     * replacement runs.
     */
    public void parse(InputStream io) throws MimeTypeFormatException, MimeParserException, IOException {
        ArrayList<byte[]> boundaryArray = parse(io, mHeadFactory, true);
        if (boundaryArray != null && boundaryArray.size() > 0) {
            boundaryParse(boundaryArray, io, mHeadFactory);
            mEmail.replaceInlineImage();
        }
    }

    /**
     * Parts with no available bytes are skipped. Boundaries found inside a part are walked
     * recursively over that part's stream.
     */
    private void boundaryParse(ArrayList<byte[]> boundaryArray, InputStream io, MimeHeadersFactory headFactory)  throws IOException, MimeTypeFormatException, MimeParserException{
        // The boundaries in one list are applied in turn to the same stream, and a nested
        // multipart is finished before the next sibling part is read.
        if (boundaryArray != null) {
            for(byte[] boundary : boundaryArray) {
                MultipartInputStream mIS = new MultipartInputStream(io, boundary);
                while(mIS.nextInputStream()) {
                    if(mIS.available() > 0) {
                        ArrayList<byte[]> retBoundaryArray = parse(mIS, headFactory, false);
                        boundaryParse(retBoundaryArray, mIS, headFactory);
                    }
                }
            }
        }
    }

    public Email getResult() {
       return mEmail;
    }

    /**
     * Must be called before parse for attachments to be saved; the default is false.
     */
    public void useAttachment(boolean bUse) {
        mUseAttachment = bUse;
    }

    @Override
    public String toString() {
       return mEmail.toString();
    }
}

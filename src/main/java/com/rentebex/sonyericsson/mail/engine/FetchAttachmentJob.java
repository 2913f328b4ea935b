/*
 * Downloads one attachment, identified by its row id, from the mail server and saves it as a local
 * file, then reports the outcome to the mailbox manager. makeupEASCommand checks storage and
 * policy and builds either an ItemOperations fetch or a GetAttachment command, chosen by
 * mInfo.is14Ver(). handleResponse copies the returned data into a temp file in the account's
 * attachment directory, encrypting it when required, and renames it to a sanitized final name.
 * handleException turns failures into int codes. mAccount and mMailboxManager are set only in
 * makeupEASCommand and are read by both later callbacks, which each report the download as
 * completed. After a non-empty save, an inline attachment's cid reference in the message body is
 * replaced with the local file URI, and other attachments may be passed to the media scanner.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.engine.Account.AccountNotReadyException;
import com.rentebex.sonyericsson.mail.engine.EmailProvider.Attachments;
import com.rentebex.sonyericsson.mail.engine.Exceptions.StorageLowException;
import com.rentebex.sonyericsson.mail.engine.Exceptions.StorageNotReadyException;
import com.rentebex.sonyericsson.mail.engine.Mailbox.MailboxNotReadyException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.ProvisionException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.CanceledRequestException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.DisallowedRequestException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.EASRequest;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.EASResponse;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseFileItemOperations;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseGetAttachment;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandFileItemOperations;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandGetAttachment;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.FileReferenceElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.FetchElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.StatusElement;
import com.rentebex.sonyericsson.mail.engine.provision.DataEncryption;
import com.rentebex.sonyericsson.mail.internet.BinaryTempFileInputStream;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.ui.mail.MiscSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

/**
 *
 * This job module handles a request to get an attachment file for a certain
 * message.
 *
 */
public final class FetchAttachmentJob extends CancelableJob {
    /**
     * Tag used for every event-log entry written by handleException.
     */
    private static final String TAG = FetchAttachmentJob.class.getSimpleName();

    /**
     * Row id of the attachment in the Attachments provider. It keys every lookup of server path,
     * display name, inline flag and message row, and every progress call to the mailbox manager.
     */
    private final long mAttachmentRid;
    /**
     * Its is14Ver() answer picks the command built in makeupEASCommand and, separately, the
     * response cast in handleResponse. Both calls must see the same answer, or the cast fails with
     * ClassCastException.
     */
    private final AccountInfo mInfo;

    /**
     * Null until makeupEASCommand runs, which sets it to the default account. handleResponse then
     * reads it for the attachment directory and the file path.
     */
    private Account mAccount = null;
    /**
     * Also set only in makeupEASCommand, so handleResponse and handleException null-check it
     * before reporting completion. An exception thrown before the assignment, such as
     * StorageNotReadyException, leaves it null.
     */
    private MailboxManager mMailboxManager = null;

    /**
     * Content type that getMimeType treats like application/octet-stream, as giving no usable
     * type, so the extension table is consulted instead.
     */
    private final static String WBXML_STREAM_TYPE = "application/vnd.ms-sync.wbxml";
    /**
     * Regex alternation matching one backslash, slash, colon, asterisk, question mark, less-than,
     * greater-than, pipe or double quote. buildLocalFilePath replaces each match with an
     * underscore, so a:b?.txt becomes a_b_.txt.
     */
    private final static String INVALID_CHARACTERS = "\\\\|\\/|:|\\*|\\?|<|>|\\||\"";

    /**
     * Returns the path where an attachment is stored: the account's readable or regular attachment
     * directory, a slash, then the name Attachments.getAttachmentFileName derives from the
     * attachment URI and the sanitized file name. It returns null when account or fileName is
     * null, and handleResponse turns a null or empty result into an IOException.
     */
    public static String buildLocalFilePath(final long attachmentRid, final String fileName,
            final Account account, final boolean readable) {
        String result = null;
        // do/while(false) gives a block that break can leave early, so each null check jumps
        // straight to returning the still-null result.
        do {
            if(account == null){
                break;
            }
            if(fileName == null){
                break;
            }
            final String processedFileName = fileName.replaceAll(INVALID_CHARACTERS, "_");
            // The row URI is built from the rid, so the output name comes from both this
            // attachment row and the sanitized name.
            final Uri uri = ContentUris.withAppendedId(Attachments.CONTENT_URI, attachmentRid);
            final String outputFileName = Attachments.getAttachmentFileName(uri, processedFileName);
            final StringBuilder filePath = new StringBuilder();
            // readable selects getAttachmentReadAbleDirPath instead of getAttachmentDirPath.
            // handleResponse always passes false, so downloads land in the regular directory,
            // which is the same one it creates and writes its temp file into.
            if(readable) {
                filePath.append(account.getAttachmentReadAbleDirPath()).append("/");
            } else {
                filePath.append(account.getAttachmentDirPath()).append("/");
            }
            filePath.append(outputFileName);
            result = filePath.toString();
        } while (false);
        return result;
    }

    /**
     * Constructor
     *
     * @param context
     *            the context in which the job is operated
     * @param attachmentRid
     *            attachment rid
     */
    FetchAttachmentJob(final Context context, final long attachmentRid) {
        super(context);
        mAttachmentRid = attachmentRid;
        // Created once per job; makeupEASCommand and handleResponse both query it for is14Ver().
        mInfo = new AccountInfo(context);
    }

    // file extension -> mime type
    private static final HashMap<String, String> sMimeTable = new HashMap<String, String>(300);
    static {
        // Microsoft office mime strings
        sMimeTable.put("pdf", "application/pdf");
        // Extension-to-MIME-type table, filled once in this static block and afterwards only read
        // by getMimeType. getMimeType looks it up with the lowercased text after the last dot of
        // the file name.
        sMimeTable.put("doc", "application/msword");
        sMimeTable.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        sMimeTable.put("xls", "application/vnd.ms-excel");
        sMimeTable.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        sMimeTable.put("ppt", "application/vnd.ms-powerpoint");
        sMimeTable.put("dot", "application/msword");
        sMimeTable.put("dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
        sMimeTable.put("docm", "application/vnd.ms-word.document.macroEnabled.12");
        sMimeTable.put("dotm", "application/vnd.ms-word.template.macroEnabled.12");
        sMimeTable.put("xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
        sMimeTable.put("xlsm", "application/vnd.ms-excel.sheet.macroEnabled.12");
        sMimeTable.put("xltm", "application/vnd.ms-excel.template.macroEnabled.12");
        sMimeTable.put("xlam", "application/vnd.ms-excel.addin.macroEnabled.12");
        sMimeTable.put("xlsb", "application/vnd.ms-excel.sheet.binary.macroEnabled.12");
        sMimeTable.put("ppa", "application/vnd.ms-powerpoint");
        sMimeTable.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        sMimeTable.put("potx", "application/vnd.openxmlformats-officedocument.presentationml.template");
        sMimeTable.put("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
        sMimeTable.put("ppam", "application/vnd.ms-powerpoint.addin.macroEnabled.12");
        sMimeTable.put("pptm", "application/vnd.ms-powerpoint.presentation.macroEnabled.12");
        sMimeTable.put("potm", "application/vnd.ms-powerpoint.template.macroEnabled.12");
        sMimeTable.put("ppsm", "application/vnd.ms-powerpoint.slideshow.macroEnabled.12");

        sMimeTable.put("ez", "application/andrew-inset");
        sMimeTable.put("tsp", "application/dsptype");
        sMimeTable.put("spl", "application/futuresplash");
        sMimeTable.put("hta", "application/hta");
        sMimeTable.put("hqx", "application/mac-binhex40");
        sMimeTable.put("cpt", "application/mac-compactpro");
        sMimeTable.put("nb", "application/mathematica");
        sMimeTable.put("mdb", "application/msaccess");
        sMimeTable.put("oda", "application/oda");
        sMimeTable.put("ogg", "application/ogg");
        sMimeTable.put("key", "application/pgp-keys");
        sMimeTable.put("pgp", "application/pgp-signature");
        sMimeTable.put("prf", "application/pics-rules");
        sMimeTable.put("rar", "application/rar");
        sMimeTable.put("rss", "application/rss+xml");
        sMimeTable.put("apk", "application/vnd.android.package-archive");
        sMimeTable.put("cdy", "application/vnd.cinderella");
        sMimeTable.put("stl", "application/vnd.ms-pki.stl");
        sMimeTable.put("odb", "application/vnd.oasis.opendocument.database");
        sMimeTable.put("odf", "application/vnd.oasis.opendocument.formula");
        sMimeTable.put("odg", "application/vnd.oasis.opendocument.graphics");
        sMimeTable.put("otg", "application/vnd.oasis.opendocument.graphics-template");
        sMimeTable.put("odi", "application/vnd.oasis.opendocument.image");
        sMimeTable.put("ods", "application/vnd.oasis.opendocument.spreadsheet");
        sMimeTable.put("ots", "application/vnd.oasis.opendocument.spreadsheet-template");
        sMimeTable.put("odt", "application/vnd.oasis.opendocument.text");
        sMimeTable.put("odm", "application/vnd.oasis.opendocument.text-master");
        sMimeTable.put("ott", "application/vnd.oasis.opendocument.text-template");
        sMimeTable.put("oth", "application/vnd.oasis.opendocument.text-web");
        sMimeTable.put("cod", "application/vnd.rim.cod");
        sMimeTable.put("mmf", "application/vnd.smaf");
        sMimeTable.put("sdc", "application/vnd.stardivision.calc");
        sMimeTable.put("sda", "application/vnd.stardivision.draw");
        sMimeTable.put("sdd", "application/vnd.stardivision.impress");
        sMimeTable.put("sdp", "application/vnd.stardivision.impress");
        sMimeTable.put("smf", "application/vnd.stardivision.math");
        sMimeTable.put("sdw", "application/vnd.stardivision.writer");
        sMimeTable.put("vor", "application/vnd.stardivision.writer");
        sMimeTable.put("sgl", "application/vnd.stardivision.writer-global");
        sMimeTable.put("sxc", "application/vnd.sun.xml.calc");
        sMimeTable.put("stc", "application/vnd.sun.xml.calc.template");
        sMimeTable.put("sxd", "application/vnd.sun.xml.draw");
        sMimeTable.put("std", "application/vnd.sun.xml.draw.template");
        sMimeTable.put("sxi", "application/vnd.sun.xml.impress");
        sMimeTable.put("sti", "application/vnd.sun.xml.impress.template");
        sMimeTable.put("sxm", "application/vnd.sun.xml.math");
        sMimeTable.put("sxw", "application/vnd.sun.xml.writer");
        sMimeTable.put("sxg", "application/vnd.sun.xml.writer.global");
        sMimeTable.put("stw", "application/vnd.sun.xml.writer.template");
        sMimeTable.put("vsd", "application/vnd.visio");
        sMimeTable.put("abw", "application/x-abiword");
        sMimeTable.put("dmg", "application/x-apple-diskimage");
        sMimeTable.put("bcpio", "application/x-bcpio");
        sMimeTable.put("torrent", "application/x-bittorrent");
        sMimeTable.put("cdf", "application/x-cdf");
        sMimeTable.put("vcd", "application/x-cdlink");
        sMimeTable.put("pgn", "application/x-chess-pgn");
        sMimeTable.put("cpio", "application/x-cpio");
        sMimeTable.put("deb", "application/x-debian-package");
        sMimeTable.put("udeb", "application/x-debian-package");
        sMimeTable.put("dcr", "application/x-director");
        sMimeTable.put("dir", "application/x-director");
        sMimeTable.put("dxr", "application/x-director");
        sMimeTable.put("dms", "application/x-dms");
        sMimeTable.put("wad", "application/x-doom");
        sMimeTable.put("dvi", "application/x-dvi");
        sMimeTable.put("flac", "application/x-flac");
        sMimeTable.put("pfa", "application/x-font");
        sMimeTable.put("pfb", "application/x-font");
        sMimeTable.put("gsf", "application/x-font");
        sMimeTable.put("pcf", "application/x-font");
        sMimeTable.put("pcf.Z", "application/x-font");
        sMimeTable.put("mm", "application/x-freemind");
        // HashMap.put replaces any earlier value for the same key, so spl resolves to this entry
        // rather than the one above. The same last-put-wins rule applies to cpt and pot further
        // down.
        sMimeTable.put("spl", "application/x-futuresplash");
        sMimeTable.put("gnumeric", "application/x-gnumeric");
        sMimeTable.put("sgf", "application/x-go-sgf");
        sMimeTable.put("gcf", "application/x-graphing-calculator");
        sMimeTable.put("gtar", "application/x-gtar");
        sMimeTable.put("tgz", "application/x-gtar");
        sMimeTable.put("taz", "application/x-gtar");
        sMimeTable.put("hdf", "application/x-hdf");
        sMimeTable.put("ica", "application/x-ica");
        sMimeTable.put("ins", "application/x-internet-signup");
        sMimeTable.put("isp", "application/x-internet-signup");
        sMimeTable.put("iii", "application/x-iphone");
        sMimeTable.put("iso", "application/x-iso9660-image");
        sMimeTable.put("jmz", "application/x-jmol");
        sMimeTable.put("chrt", "application/x-kchart");
        sMimeTable.put("kil", "application/x-killustrator");
        sMimeTable.put("skp", "application/x-koan");
        sMimeTable.put("skd", "application/x-koan");
        sMimeTable.put("skt", "application/x-koan");
        sMimeTable.put("skm", "application/x-koan");
        sMimeTable.put("kpr", "application/x-kpresenter");
        sMimeTable.put("kpt", "application/x-kpresenter");
        sMimeTable.put("ksp", "application/x-kspread");
        sMimeTable.put("kwd", "application/x-kword");
        sMimeTable.put("kwt", "application/x-kword");
        sMimeTable.put("latex", "application/x-latex");
        sMimeTable.put("lha", "application/x-lha");
        sMimeTable.put("lzh", "application/x-lzh");
        sMimeTable.put("lzx", "application/x-lzx");
        sMimeTable.put("frm", "application/x-maker");
        sMimeTable.put("maker", "application/x-maker");
        sMimeTable.put("frame", "application/x-maker");
        sMimeTable.put("fb", "application/x-maker");
        sMimeTable.put("book", "application/x-maker");
        sMimeTable.put("fbdoc", "application/x-maker");
        sMimeTable.put("mif", "application/x-mif");
        sMimeTable.put("wmd", "application/x-ms-wmd");
        sMimeTable.put("wmz", "application/x-ms-wmz");
        sMimeTable.put("msi", "application/x-msi");
        sMimeTable.put("pac", "application/x-ns-proxy-autoconfig");
        sMimeTable.put("nwc", "application/x-nwc");
        sMimeTable.put("o", "application/x-object");
        sMimeTable.put("oza", "application/x-oz-application");
        sMimeTable.put("p7r", "application/x-pkcs7-certreqresp");
        sMimeTable.put("crl", "application/x-pkcs7-crl");
        sMimeTable.put("gtl", "application/x-quicktimeplayer");
        sMimeTable.put("shar", "application/x-shar");
        sMimeTable.put("sit", "application/x-stuffit");
        sMimeTable.put("sv4cpio", "application/x-sv4cpio");
        sMimeTable.put("sv4crc", "application/x-sv4crc");
        sMimeTable.put("tar", "application/x-tar");
        sMimeTable.put("texinfo", "application/x-texinfo");
        sMimeTable.put("texi", "application/x-texinfo");
        sMimeTable.put("t", "application/x-troff");
        sMimeTable.put("roff", "application/x-troff");
        sMimeTable.put("man", "application/x-troff-man");
        sMimeTable.put("ustar", "application/x-ustar");
        sMimeTable.put("src", "application/x-wais-source");
        sMimeTable.put("wz", "application/x-wingz");
        sMimeTable.put("webarchive", "application/x-webarchive");
        sMimeTable.put("crt", "application/x-x509-ca-cert");
        sMimeTable.put("xcf", "application/x-xcf");
        sMimeTable.put("fig", "application/x-xfig");
        sMimeTable.put("snd", "audio/basic");
        sMimeTable.put("mid", "audio/midi");
        sMimeTable.put("midi", "audio/midi");
        sMimeTable.put("kar", "audio/midi");
        sMimeTable.put("mpga", "audio/mpeg");
        sMimeTable.put("mpega", "audio/mpeg");
        sMimeTable.put("mp2", "audio/mpeg");
        sMimeTable.put("mp3", "audio/mpeg");
        sMimeTable.put("m4a", "audio/mpeg");
        sMimeTable.put("sid", "audio/prs.sid");
        sMimeTable.put("aif", "audio/x-aiff");
        sMimeTable.put("aiff", "audio/x-aiff");
        sMimeTable.put("aifc", "audio/x-aiff");
        sMimeTable.put("gsm", "audio/x-gsm");
        sMimeTable.put("m3u", "audio/x-mpegurl");
        sMimeTable.put("wma", "audio/x-ms-wma");
        sMimeTable.put("wax", "audio/x-ms-wax");
        sMimeTable.put("rm", "audio/x-pn-realaudio");
        sMimeTable.put("ram", "audio/x-pn-realaudio");
        sMimeTable.put("ra", "audio/x-realaudio");
        sMimeTable.put("pls", "audio/x-scpls");
        sMimeTable.put("sd2", "audio/x-sd2");
        sMimeTable.put("wav", "audio/x-wav");
        sMimeTable.put("aac", "audio/aac");
        sMimeTable.put("bmp", "image/bmp");
        sMimeTable.put("gif", "image/gif");
        sMimeTable.put("cur", "image/ico");
        sMimeTable.put("ief", "image/ief");
        sMimeTable.put("jpeg", "image/jpeg");
        sMimeTable.put("jpg", "image/jpeg");
        sMimeTable.put("jpe", "image/jpeg");
        sMimeTable.put("pcx", "image/pcx");
        sMimeTable.put("png", "image/png");
        sMimeTable.put("svg", "image/svg+xml");
        sMimeTable.put("svgz", "image/svg+xml");
        sMimeTable.put("tiff", "image/tiff");
        sMimeTable.put("tif", "image/tiff");
        sMimeTable.put("djvu", "image/vnd.djvu");
        sMimeTable.put("djv", "image/vnd.djvu");
        sMimeTable.put("wbmp", "image/vnd.wap.wbmp");
        sMimeTable.put("ras", "image/x-cmu-raster");
        sMimeTable.put("cdr", "image/x-coreldraw");
        sMimeTable.put("pat", "image/x-coreldrawpattern");
        sMimeTable.put("cdt", "image/x-coreldrawtemplate");
        // cpt was put earlier with another type; this later value is the one getMimeType returns.
        sMimeTable.put("cpt", "image/x-corelphotopaint");
        sMimeTable.put("ico", "image/x-icon");
        sMimeTable.put("art", "image/x-jg");
        sMimeTable.put("jng", "image/x-jng");
        sMimeTable.put("psd", "image/x-photoshop");
        sMimeTable.put("pnm", "image/x-portable-anymap");
        sMimeTable.put("pbm", "image/x-portable-bitmap");
        sMimeTable.put("pgm", "image/x-portable-graymap");
        sMimeTable.put("ppm", "image/x-portable-pixmap");
        sMimeTable.put("rgb", "image/x-rgb");
        sMimeTable.put("xbm", "image/x-xbitmap");
        sMimeTable.put("xpm", "image/x-xpixmap");
        sMimeTable.put("xwd", "image/x-xwindowdump");
        sMimeTable.put("igs", "model/iges");
        sMimeTable.put("iges", "model/iges");
        sMimeTable.put("msh", "model/mesh");
        sMimeTable.put("mesh", "model/mesh");
        sMimeTable.put("silo", "model/mesh");
        sMimeTable.put("ics", "text/calendar");
        sMimeTable.put("icz", "text/calendar");
        sMimeTable.put("csv", "text/comma-separated-values");
        sMimeTable.put("css", "text/css");
        sMimeTable.put("323", "text/h323");
        sMimeTable.put("uls", "text/iuls");
        sMimeTable.put("mml", "text/mathml");
        sMimeTable.put("txt", "text/plain");
        sMimeTable.put("asc", "text/plain");
        sMimeTable.put("text", "text/plain");
        sMimeTable.put("diff", "text/plain");
        sMimeTable.put("pot", "text/plain");
        sMimeTable.put("rtx", "text/richtext");
        sMimeTable.put("rtf", "text/rtf");
        sMimeTable.put("ts", "text/texmacs");
        sMimeTable.put("phps", "text/text");
        sMimeTable.put("tsv", "text/tab-separated-values");
        sMimeTable.put("bib", "text/x-bibtex");
        sMimeTable.put("boo", "text/x-boo");
        sMimeTable.put("h++", "text/x-c++hdr");
        sMimeTable.put("hpp", "text/x-c++hdr");
        sMimeTable.put("hxx", "text/x-c++hdr");
        sMimeTable.put("hh", "text/x-c++hdr");
        sMimeTable.put("c++", "text/x-c++src");
        sMimeTable.put("cpp", "text/x-c++src");
        sMimeTable.put("cxx", "text/x-c++src");
        sMimeTable.put("h", "text/x-chdr");
        sMimeTable.put("htc", "text/x-component");
        sMimeTable.put("csh", "text/x-csh");
        sMimeTable.put("c", "text/x-csrc");
        sMimeTable.put("d", "text/x-dsrc");
        sMimeTable.put("hs", "text/x-haskell");
        sMimeTable.put("java", "text/x-java");
        sMimeTable.put("lhs", "text/x-literate-haskell");
        sMimeTable.put("moc", "text/x-moc");
        sMimeTable.put("p", "text/x-pascal");
        sMimeTable.put("pas", "text/x-pascal");
        sMimeTable.put("gcd", "text/x-pcs-gcd");
        sMimeTable.put("etx", "text/x-setext");
        sMimeTable.put("tcl", "text/x-tcl");
        sMimeTable.put("tex", "text/x-tex");
        sMimeTable.put("ltx", "text/x-tex");
        sMimeTable.put("sty", "text/x-tex");
        sMimeTable.put("cls", "text/x-tex");
        sMimeTable.put("vcs", "text/x-vcalendar");
        sMimeTable.put("vcf", "text/x-vcard");
        sMimeTable.put("3gp", "video/3gpp");
        sMimeTable.put("3g2", "video/3gpp");
        sMimeTable.put("3gp", "video/3gpp");
        sMimeTable.put("dl", "video/dl");
        sMimeTable.put("dif", "video/dv");
        sMimeTable.put("dv", "video/dv");
        sMimeTable.put("fli", "video/fli");
        sMimeTable.put("mpeg", "video/mpeg");
        sMimeTable.put("mpg", "video/mpeg");
        sMimeTable.put("mpe", "video/mpeg");
        sMimeTable.put("mp4", "video/mpeg");
        sMimeTable.put("vob", "video/mp4");
        sMimeTable.put("qt", "video/quicktime");
        sMimeTable.put("mov", "video/quicktime");
        sMimeTable.put("mxu", "video/vnd.mpegurl");
        sMimeTable.put("lsf", "video/x-la-asf");
        sMimeTable.put("lsx", "video/x-la-asf");
        sMimeTable.put("mng", "video/x-mng");
        sMimeTable.put("asf", "video/x-ms-asf");
        sMimeTable.put("asx", "video/x-ms-asf");
        sMimeTable.put("wm", "video/x-ms-wm");
        sMimeTable.put("wmv", "video/x-ms-wmv");
        sMimeTable.put("wmx", "video/x-ms-wmx");
        sMimeTable.put("wvx", "video/x-ms-wvx");
        sMimeTable.put("avi", "video/x-msvideo");
        sMimeTable.put("movie", "video/x-sgi-movie");
        sMimeTable.put("ice", "x-conference/x-cooltalk");
        sMimeTable.put("sisx", "x-epoc/x-sisx-app");
        sMimeTable.put("html", "text/html");
        sMimeTable.put("htm", "text/html");

        // some more microsoft mime strings
        sMimeTable.put("xlw", "application/vnd.ms-excel");
        sMimeTable.put("xla", "application/vnd.ms-excel");
        sMimeTable.put("xlc", "application/vnd.ms-excel");
        sMimeTable.put("xlm", "application/vnd.ms-excel");
        sMimeTable.put("xlt", "application/vnd.ms-excel");
        // Replaces the earlier text/plain entry for pot, so a .pot attachment with an untyped body
        // resolves to application/vnd.ms-powerpoint.
        sMimeTable.put("pot",  "application/vnd.ms-powerpoint");
        sMimeTable.put("pps",  "application/vnd.ms-powerpoint");

        // others
        sMimeTable.put("eml",  "message/rfc822");
        sMimeTable.put("hwp",  "application/x-hwp");
    }

    /**
     * Make up a web request
     *
     * @throws IllegalArgumentException
     * @throws EASClientException
     * @throws EASVersionException
     * @throws PolicyException
     * @throws StorageNotReadyException
     */
    @Override
    protected EASCommandBase makeupEASCommand(final boolean proxyAuth) throws IllegalArgumentException,
            EASClientException, EASVersionException,
            PolicyException, MalformedURLException, ProtocolException,
            ClientProtocolException, HttpResponseException, SSLException, UnknownHostException,
            SocketException, SocketTimeoutException, InterruptedIOException, IOException,
            AccountNotReadyException, MailboxNotReadyException, StorageNotReadyException {
        // Checked first, so a missing SD card fails before any account lookup or request is built;
        // handleException maps StorageNotReadyException to -100.
        if(!Utils.isSdCardMounted()){
            throw new StorageNotReadyException();
        }
        // Assigns the shared fields read later by handleResponse and handleException; anything
        // thrown above leaves both of them null.
        mAccount = Account.getDefault(mContext);
        mMailboxManager = mAccount.getMailbox().getManager();
        // The account's attachments_enabled setting must be true. Otherwise the request is refused
        // with DisallowedRequestException, which handleException has its own branch for.
        final boolean policyValue = mAccount.getBoolean("attachments_enabled");
        if (policyValue != true) {
            throw new DisallowedRequestException("Disallowed by policy...");
        }

        final ContentResolver contentResolver = mContext.getContentResolver();
        // The attachment's server-side reference, read from the provider by rid, is what both
        // command types are built from.
        final String pathOnServer = Attachments.getPathOnServer(contentResolver, mAttachmentRid);
        EASCommandBase easCommand = null;

        // When is14Ver() is true, the request is an ItemOperations request with one Fetch of a
        // FileReference. Otherwise a GetAttachment command is sent with the same path.
        // handleResponse branches on the same test before casting the response.
        if(mInfo.is14Ver()) {
            // ItemOperations Fetch
            final FileReferenceElement fre = FileReferenceElement.createInstance(pathOnServer);
            final FetchElement fetch = new FetchElement(null, fre);
            final FetchElement[] fetches = {
                    fetch
            };
            final ItemOperationsElement root = new ItemOperationsElement(fetches);
            // The command is given the attachment directory. handleResponse later copies the file
            // named by getDownloadFilePath() instead of reading a body stream.
            final String attachmentFolder = mAccount.getAttachmentDirPath();
            easCommand = new CommandFileItemOperations(mContext, mAccount.getProperties(proxyAuth), root, attachmentFolder, null);
        } else {
            // GetAttachment command
            easCommand = new CommandGetAttachment(mContext, mAccount.getProperties(proxyAuth), pathOnServer);
        }

        // Notify start.
        mMailboxManager.setAttachmentDownloadStarted(mAttachmentRid);
        return easCommand;
    }

    /**
     * Handle a web response.
     *
     * @throws StorageLowException
     * @throws EASClientException
     * @throws EASResponseException
     */
    @Override
    protected int handleResponse(final EASRequest request, final EASResponse response) throws EASResponseException, StorageNotReadyException, StorageLowException, EASClientException {
        // A null response fails with an assertion error rather than being treated as an empty
        // download.
        Assert.assertNotNull(response);
        final ContentResolver contentResolver = mContext.getContentResolver();

        // handleResponse returns 1 whenever it finishes normally; every failure leaves by
        // exception instead.
        final int responseCode = 1;

        InputStream is = null;
        String mimeType = null;
        String destinationFilePath = null;
        // Stays -1 unless the final rename succeeds, and is passed as is to
        // setAttachmentDownloadCompleted in the finally block. A failed save therefore reports -1
        // and skips the inline and media-scan steps, which need a positive size.
        long fileSize = -1;
        try {
            // Storage is checked again because it may have been unmounted since makeupEASCommand
            // checked it.
            if(!Utils.isSdCardMounted()){
                throw new StorageNotReadyException();
            }
            FileOutputStream os = null;
            // The display name stored for the attachment drives both the MIME guess and the local
            // file name.
            String fileName = Attachments.getDisplayName(contentResolver, mAttachmentRid);
            String mime;

            if( mInfo.is14Ver() ) {
                // This cast is valid only because makeupEASCommand built a
                // CommandFileItemOperations under the same is14Ver() test.
                final ResponseFileItemOperations wrapper = (ResponseFileItemOperations) response;
                final int status = wrapper.getFetchStatus();
                final String downloadFilePath = wrapper.getDownloadFilePath();
                // A missing type falls back to application/octet-stream, which getMimeType then
                // replaces with a guess from the file extension.
                mime = wrapper.getFileType();
                if (mime == null) {
                    mime = "application/octet-stream";
                }
                // The fetch must report StatusElement.SUCCESS and must have produced a file path;
                // anything else throws EASResponseException.
                if((status != StatusElement.SUCCESS.enumValue()) || (downloadFilePath == null)){
                    throw new EASResponseException("Failed to get attachement file.");
                }

                // Having a path is not enough: the downloaded file must also exist on disk before
                // it is opened for copying.
                final File downloadFile = new File(downloadFilePath);
                if(false == downloadFile.exists()){
                    throw new EASResponseException("Failed to get attachement file.");
                }

                is = new BinaryTempFileInputStream(downloadFile);
            } else {
                // In this branch the response body itself is the attachment, read as a stream. Its
                // content type is taken unchanged and may be null.
                final ResponseGetAttachment wrapper = (ResponseGetAttachment) response;
                mime = wrapper.getContentType();
                is = wrapper.getResponseBodyStream();
            }

             // Shared null check for both branches; a GetAttachment response without a body stream
             // ends here.
             if (is == null) {
                throw new EASResponseException("Empty GetAttachment response.");
            }

            // A concrete type from the server is kept; only octet-stream or WBXML types are
            // replaced. For example, application/octet-stream with the name Report.PDF gives the
            // extension pdf and the type application/pdf, while a null mime stays null.
            mimeType = getMimeType(mime, fileName);

            // readable=false puts the file in getAttachmentDirPath(), the same folder as the temp
            // file below, so the later rename stays within one directory.
            destinationFilePath = buildLocalFilePath(mAttachmentRid, fileName, mAccount, false);
            if (TextUtils.isEmpty(destinationFilePath)) {
                throw new IOException("Failed a build localPath.");
            }

            // The folder and its no-media marker are set up only when the folder does not exist
            // yet; an existing folder is used as is. If the folder still cannot be used,
            // createTempFile below throws, and that becomes an EASClientException.
            final File folder = new File(mAccount.getAttachmentDirPath());
            if(!folder.exists()){
                if(!folder.mkdirs()){
                }
                // exclude_attachments in the default shared preferences decides whether the
                // no-media marker file should exist. When it is set and the marker is missing, the
                // marker is created with a short text body; when it is unset and the marker is
                // present, the marker is deleted.
                SharedPreferences manager = PreferenceManager
                        .getDefaultSharedPreferences(mContext);
                // check sharedpreference for media scanning
                boolean isExcludeAttachmentScanning = manager.getBoolean(
                        "exclude_attachments", false);
                if(isExcludeAttachmentScanning && !MiscSettings.isNoMediaFileExsit()){
                    File noMediaFile = new File(MiscSettings.getNoMediaFilePath());
                    try {
                        // createNewFile returns false if the file already exists, and in that case
                        // nothing is written.
                        if(noMediaFile.createNewFile()){
                            FileOutputStream fos = new FileOutputStream(noMediaFile);
                            fos.write("No media".getBytes());
                            fos.flush();
                            fos.close();
                        }

                    } catch (IOException e) {
                       // A failure to write the marker is only printed; the download itself
                       // continues.
                       e.printStackTrace();
                    }
                }
                else if(!isExcludeAttachmentScanning && MiscSettings.isNoMediaFileExsit()){
                    // The exists check is repeated on the actual path just before deleting.
                    File noMediaFile = new File(MiscSettings.getNoMediaFilePath());
                    if(noMediaFile.exists()){
                        noMediaFile.delete();
                    }
                }
            }

            File tempAttachment;
            try {
                // temporary file in the destination folder, renamed to the final name below
                tempAttachment = File.createTempFile("att", null, folder);
            } catch (IOException ioe) {
                // A temp file that cannot be created is reported as a client error, not as low
                // storage.
                throw new EASClientException(ioe);
            }
            // Data goes into the temp file first, so a partly written download never appears under
            // the final name.
            os = new FileOutputStream(tempAttachment);
            if (os != null) {
                try {
                    // Non-inline attachments are encrypted on write when checkUseEnCryptionStorage
                    // allows it for this type; inline attachments are always copied in plain form.
                    if (! Attachments.isInline(contentResolver, mAttachmentRid) && checkUseEnCryptionStorage(mimeType)) {
                        DataEncryption.encodeFileData(is, os);
                    } else {
                        copyLarge(is, os);
                    }
                } catch (IOException e) {
                    // Any read or write failure during the copy deletes the partial temp file and
                    // is reported as StorageLowException, whatever the actual cause was.
                    tempAttachment.delete();
                    throw new StorageLowException();
                }
                finally {
                    // Both streams are closed here whether or not the copy worked. is is then set
                    // to null, so the outer finally does not close it a second time.
                    os.flush();
                    os.close();
                    is.close();
                    is = null;
                }

                File dstFile = new File(destinationFilePath);
                // renameTo reports failure by returning false, not by throwing. The temp file is
                // then removed, and the thrown IOException is wrapped as EASClientException below.
                final boolean success = tempAttachment.renameTo(dstFile);
                if(!success){
                    tempAttachment.delete();
                    throw new IOException("Renaming failed.");
                }
                // The size is the length of the stored file, after any encryption.
                fileSize = dstFile.length();
            }

        } catch (FileNotFoundException fnfe) {
            // FileNotFound, Security and IO failures, including the path and rename errors thrown
            // above, are all wrapped as EASClientException, which handleException maps to -999.
            throw new EASClientException(fnfe);
        } catch (SecurityException se) {
            throw new EASClientException(se);
        } catch(IOException ioe){
            throw new EASClientException(ioe);
        } finally {
            // is is non-null here only when an exception left before the inner finally ran; a
            // close failure at this point is printed and ignored.
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Runs on both success and failure. On success it reports the final path, type and
            // size; on failure it reports whatever was set so far, with fileSize still -1.
            if (mMailboxManager != null) {
                mMailboxManager.setAttachmentDownloadCompleted(mAttachmentRid,
                        destinationFilePath, mimeType, fileSize);
            }

            // Follow-up work needs a file of at least one byte. A zero-length download or any
            // failure skips both the body rewrite and the media scan.
            if (fileSize > 0) {
                final boolean isInlineAttachment =
                Attachments.isInline(contentResolver, mAttachmentRid);
            // Inline attachments are referenced from the body by content id, so that reference is
            // rewritten to the local file URI. The rewrite is skipped when either the content id
            // or the URI is missing.
            if (isInlineAttachment) {
                final long messageRid = Attachments.getMessageRid(contentResolver, mAttachmentRid);
                final String contentId = Attachments.getContentId(contentResolver, mAttachmentRid);
                final Uri fileUri = Attachments.
                    getAttachmentFileUri(mContext, ContentUris.
                            withAppendedId(Attachments.CONTENT_URI, mAttachmentRid));
                if (contentId != null && fileUri != null) {
                    replaceContentIdInBody(contentResolver, messageRid, contentId, fileUri.toString());
                }
            } else { // Notify to gallery
                // Non-inline files go to Utils.mediaScan only when Utils.useMediaScan allows it,
                // with the stored path and no type or message.
                final boolean mediaScan = Utils.useMediaScan(mContext.getApplicationContext());
                if(mediaScan == true) {
                    Utils.mediaScan(mContext.getApplicationContext(), destinationFilePath, null /* type */, null /* msg */);
                }
            }
            }
        }
        return responseCode;
    }

    /**
     * Returns true only when encrypted storage is turned on, DataEncryption.checkVerifyAPI()
     * passes, and the type is null or lacks the substring pkcs. For example, application/pdf gives
     * true, while application/x-pkcs7-crl gives false and is stored in plain form. The substring
     * check is case-sensitive.
     */
    public static boolean checkUseEnCryptionStorage(String mimeType) {
        if (DataEncryption.useEnCryptionStorage() && DataEncryption.checkVerifyAPI()) {
            return (mimeType == null || mimeType.indexOf("pkcs") < 0);
        }
        else {
            return false;
        }
    }

    /**
     *
     * @param input will not be closed, must be opened and closed by caller
     * @param output will not be closed must be opened and closed by caller
     * @return number of bytes copied
     * @throws IOException if data cannot be read or written
     */
    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
            // Reads 4096 bytes at a time until read returns -1 and adds each chunk's length to the
            // returned count. The output is flushed after every chunk and once more at the end,
            // and an empty input returns 0.
            byte[] buffer = new byte[1024 * 4];
            long count = 0;
            int n = 0;
            while (-1 != (n = input.read(buffer))) {
                output.write(buffer, 0, n);
                output.flush();
                count += n;
            }
            output.flush();
            return count;
    }

    @Override
    protected int handleException(EASRequest request, final Exception exception) {
        int result;
        // Maps the exception to an int result by testing classes from top to bottom, and the first
        // match wins. A subclass must therefore come before its parent, as SocketTimeoutException
        // does before InterruptedIOException. An HTTP error returns its own status code, and
        // anything unmatched gives -999. Every branch writes the exception text to the event log.
        if (exception instanceof HttpResponseException) {
            final int statusCode = ((HttpResponseException) exception).getStatusCode();
            result = statusCode;

            EasSettings.Eventlog.e(mContext, TAG, exception.toString());

        } else if (exception instanceof  IllegalStateException) {
            result = 0;

            EasSettings.Eventlog.e(mContext, TAG, exception.toString());

        } else if (exception instanceof SocketException) {
            result = -1;

            EasSettings.Eventlog.e(mContext, TAG, exception.toString());

        } else if (exception instanceof SocketTimeoutException) {
            result = -2;

            EasSettings.Eventlog.e(mContext, TAG, exception.toString());

        } else if (exception instanceof InterruptedIOException) {
            // Reached only for an InterruptedIOException that is not a SocketTimeoutException,
            // since the branch above already takes those.
            result = -12;

            EasSettings.Eventlog.e(mContext, TAG, exception.toString());

        } else if (exception instanceof UnknownHostException) {
            result = -3;

            EasSettings.Eventlog.e(mContext, TAG, exception.toString());

        } else if (exception instanceof SSLException) {
            result = -4;

            EasSettings.Eventlog.e(mContext, TAG, exception.toString());

        } else if (exception instanceof EASVersionException) {
            result = -5;

            EasSettings.Eventlog.e(mContext, TAG, exception.toString());

        } else if (exception instanceof EASResponseException) {
            result = -6;

            EasSettings.Eventlog.e(mContext, TAG, exception.toString());

        } else if (exception instanceof ProvisionException) {
            result = -7;

            EasSettings.Eventlog.e(mContext, TAG, exception.toString());

        } else if (exception instanceof PolicyException) {
            result = -8;

            EasSettings.Eventlog.e(mContext, TAG, exception.toString());

        } else  if (exception instanceof StorageNotReadyException) {
            result = -100;

            EasSettings.Eventlog.e(mContext, TAG, exception.toString());

        } else  if (exception instanceof StorageLowException) {
            result = -104;

            EasSettings.Eventlog.e(mContext, TAG, exception.toString());

        } else  if (exception instanceof AccountNotReadyException) {
            result = -102;

            EasSettings.Eventlog.e(mContext, TAG, exception.toString());

        } else  if (exception instanceof MailboxNotReadyException) {
            result = -103;

            EasSettings.Eventlog.e(mContext, TAG, exception.toString());

        }  else if (exception instanceof DisallowedRequestException) {
            result = -105;

            EasSettings.Eventlog.e(mContext, TAG, exception.toString());

        } else if (exception instanceof CanceledRequestException) {
            result = -99;

            EasSettings.Eventlog.e(mContext, TAG, exception.toString());

        } else if (exception instanceof EASClientException) {
            result = -999;

            EasSettings.Eventlog.e(mContext, TAG, exception.toString());

        } else {
            result = -999;

            EasSettings.Eventlog.e(mContext, TAG, exception.toString());

        }
        // The result handler, if one is set, receives the same code that this method returns.
        if (mResultHandler != null) {
            mResultHandler.process(result);
        }
        // Every failure reports the download as completed with no path, no type and size 0. The
        // manager is null when the failure happened before makeupEASCommand assigned it.
        if (mMailboxManager != null) {
            mMailboxManager.setAttachmentDownloadCompleted(mAttachmentRid, null, null, 0);
        }
        return result;
    }

    public static String getMimeType(String mime, String filename) {
        // Returns mime unchanged when it is null or any type other than application/octet-stream
        // or the WBXML type; only those two are replaced by a guess from the file name.
        if(mime == null || ! (mime.equals("application/octet-stream") || mime.equals(WBXML_STREAM_TYPE))) {
            return mime;
        }

        // Replace octet-stream with our best guess by file extension
        if (filename == null) {
            // Without a name there is no extension to look up, so the result is null.
            return null;
        }
        // Takes the lowercased text after the last dot; with no dot, lastIndexOf gives -1 and the
        // whole name is used. For example, photo.JPG gives jpg and then image/jpeg, while README
        // gives readme and then null. An extension that is not in the table also yields null.
        String ext = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase();
        return sMimeTable.get(ext);
    }

    /**
     * Replaces the cid: reference of an inline attachment in the message body
     * with the local file URI.
     */
    private synchronized static void replaceContentIdInBody( ContentResolver contentResolver, final long messageRid,
            final String contentId, final String fileUri) {
        // Reads the whole body, replaces every exact occurrence of the cid reference with the file
        // URI, and writes the body back; a null body is left untouched. Because the method is
        // static synchronized, all calls share one class lock, so two of these read-modify-write
        // passes cannot interleave.
        String body = EmailProvider.Messages.getBody(contentResolver, messageRid);
        if (body != null) {
            // Only the exact double-quoted form matches. With content id img1, src="cid:img1" is
            // replaced, while single-quoted or differently spaced references are left as they are.
            String cid = "src=\"cid:"+contentId+"\"";
            String uri = "src=\""+fileUri+"\"";
            body = body.replace(cid, uri);
            EmailProvider.Messages.setBody(contentResolver, messageRid, body);
        }
    }
}

/*
 * Supports a file picker by turning byte counts into short decimal-unit strings, ordering File
 * arrays for display, and mapping file extensions to MIME type strings. Sorting starts in
 * SortFileArray, which picks one of six private comparators from a sort constant. Each comparator
 * first asks _compare_dir_file whether the pair is a directory and a file, and only for two
 * entries of the same kind does it compare by lower-cased name, length or modification time. The
 * extension table is a static HashMap filled once by the static initializer and afterwards only
 * read by getMimeType. Every member is static, so nothing needs to be created and no call order is
 * required.
 */
package com.rentebex.sonyericsson.mail.ui.filepicker;

import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Static-only helper; its public constants are the arguments SortFileArray accepts and the
 * sentinel results the private comparators test for.
 */
public class FPUtil {
	
    /**
     * These units are powers of ten, not of 1024, so 1,048,576 bytes and 1,000,000 bytes both
     * format as 1MB.
     */
    private static final int GIGA = 1000000000;
    private static final int MEGA = 1000000;
    private static final int KILO = 1000;

    /**
     * Sentinel results of _compare_dir_file. COMP_DIR means both entries are directories, but it
     * equals 0, the same value the helper returns when neither kind test holds, so callers cannot
     * tell those two cases apart and handle both the same way.
     */
    public static final int COMP_DIR				= 0;
    /**
     * Integer.MAX_VALUE cannot be produced by the helper's other branches, which return -1, 0 or
     * 1, so a match on it can only mean two files.
     */
    public static final int COMP_FILE				= 2147483647; // Integer.MAX_VALUE

    /**
     * Values matched by SortFileArray's switch; any other value leaves the array in its incoming
     * order. SORT_TYPE_MAX has the same value, 3, as SORT_NAME_DESCEND, so passing it selects the
     * descending name sort.
     */
    public static final int SORT_NAME				= 0;
    public static final int SORT_DATE				= 1;
    public static final int SORT_SIZE				= 2;
    public static final int SORT_TYPE_MAX			= 3;
    public static final int SORT_NAME_DESCEND		= 3;
    public static final int SORT_DATE_DESCEND		= 4;
    public static final int SORT_SIZE_DESCEND		= 5;
    
    /**
     * Maps lower-case extensions, stored without a leading dot, to MIME strings. It is filled once
     * in the static block below and only read afterwards, by getMimeType. 300 is just the initial
     * capacity.
     */
    private static HashMap<String, String> sMimeTable = new HashMap<String, String>(300);

    static {

        // MS Office 2003
        sMimeTable.put("pdf", "application/pdf");
        sMimeTable.put("doc", "application/msword");
        sMimeTable.put("docx", "application/msword");

        sMimeTable.put("xls", "application/vnd.ms-excel");
        sMimeTable.put("xlsx", "application/vnd.ms-excel");

        sMimeTable.put("ppt", "application/vnd.ms-powerpoint");

        // MS Office 2007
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



        // Lookups match whole keys only, with no wildcard or partial matching, so an extension
        // absent from this table yields no type at all.
        sMimeTable.put("ez", "application/andrew-inset");
        sMimeTable.put("tsp", "application/dsptype");
        // spl is put again further down. HashMap.put replaces the earlier value, so a lookup of
        // spl returns application/x-futuresplash, not this string.
        sMimeTable.put("spl", "application/futuresplash");
        sMimeTable.put("hta", "application/hta");
        sMimeTable.put("hqx", "application/mac-binhex40");
        // cpt is put again in the image entries, so the value a lookup of cpt returns is
        // image/x-corelphotopaint.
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
        // This later put overrides the spl value set earlier in the block.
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
        // Overrides the application value stored earlier for cpt, because it runs later in the
        // static block.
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
        // pot is put again in the final block, so a lookup of pot returns
        // application/vnd.ms-powerpoint rather than text/plain.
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
        // Repeats the 3gp key with the same value, so the table is unchanged by this put.
        sMimeTable.put("3gp", "video/3gpp");
        sMimeTable.put("dl", "video/dl");
        sMimeTable.put("dif", "video/dv");
        sMimeTable.put("dv", "video/dv");
        sMimeTable.put("fli", "video/fli");
        sMimeTable.put("mpeg", "video/mpeg");
        sMimeTable.put("mpg", "video/mpeg");
        sMimeTable.put("mpe", "video/mpeg");
        sMimeTable.put("mp4", "video/mp4");
        sMimeTable.put("vob", "video/mpeg");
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

        // MS Office 2003
        sMimeTable.put("xlw", "application/vnd.ms-excel");
        sMimeTable.put("xla", "application/vnd.ms-excel");
        sMimeTable.put("xlc", "application/vnd.ms-excel");
        sMimeTable.put("xlm", "application/vnd.ms-excel");
        sMimeTable.put("xlt", "application/vnd.ms-excel");

        sMimeTable.put("pot", "application/vnd.ms-powerpoint");
        sMimeTable.put("pps", "application/vnd.ms-powerpoint");

    }

    /**
     * Picks the largest unit whose integer quotient is positive and drops the remainder. For
     * 1,500,000, 1500000 / GIGA is 0, then 1500000 / MEGA is 1, giving 1MB; 3,999,999,999 gives
     * 3GB; 999 gives 999B. Zero and negative sizes leave every quotient at or below zero and fall
     * through to the byte branch, so -5 gives -5B.
     */
    public static String UnitConvertCapability(long size){

        String buf;

        long temp;
        // size is a long, so the int divisor is widened and the division is done in long
        // arithmetic, covering sizes above Integer.MAX_VALUE.
        temp = size / GIGA;
        if(temp > 0) {
            // No space is put between the number and the unit, so the result reads like 2GB.
            buf = temp + "GB";
        }else{
            temp = size / MEGA;
            if(temp > 0) {
                buf = temp + "MB";
            }else{
                temp = size / KILO;
                if(temp > 0) {
                    buf = temp + "KB";
                }else{
                    buf = size + "B";
                }
            }
        }

        return buf;
    }

    /**
     * Sorts f in place with Arrays.sort and returns the same array reference. Arrays.sort on
     * objects is stable, so entries the comparator rates as equal keep their incoming order. Every
     * comparator keeps directories ahead of files, even in the descending modes, because only the
     * same-kind comparison is reversed.
     */
    public static File[] SortFileArray( File[] f, int sort_type ){
        switch (sort_type) {
            case SORT_NAME:
                // Each case wraps one private comparator in an anonymous Comparator, so the switch
                // on sort_type runs once per call rather than once per comparison.
                Arrays.sort(f,new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return _name_compare(f1,f2);
                    }
                });
                break;
            case SORT_DATE:
                Arrays.sort(f,new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return _date_compare(f1,f2);
                    }
                });
                break;
            case SORT_SIZE:
                Arrays.sort(f,new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return _size_compare(f1,f2);
                    }
                });
                break;
            case SORT_NAME_DESCEND:
                Arrays.sort(f,new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return _name_compare_descend(f1,f2);
                    }
                });
                break;
            case SORT_DATE_DESCEND:
                Arrays.sort(f,new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return _date_compare_descend(f1,f2);
                    }
                });
                break;
            case SORT_SIZE_DESCEND:
                Arrays.sort(f,new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return _size_compare_descend(f1,f2);
                    }
                });
                break;
        }
        // If sort_type matched no case, this returns f untouched.
        return f;
    }

    /**
     * A -1 or 1 from _compare_dir_file is returned as is, so directories stay ahead of files.
     * COMP_DIR and COMP_FILE both fall back to a case-insensitive name order, so apple.txt sorts
     * before Banana.txt.
     */
    private static int _name_compare(File f1, File f2){
        int ret = _compare_dir_file( f1, f2 );
        if( ret == COMP_DIR || ret == COMP_FILE ){
            // Lower-casing both names makes Readme and readme compare equal, and the stable sort
            // then keeps their incoming order.
            ret = f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
        }
        // Writes a log line at error level for each comparison, so one sort of many entries writes
        // many lines.
        Log.e("Name comp ret", ret+"");
        return ret;
    }

    /**
     * Same as _name_compare except that the name result is negated. The directory-versus-file
     * result is not negated, so directories still come first, now in reverse name order among
     * themselves.
     */
    private static int _name_compare_descend(File f1, File f2){
        int ret = _compare_dir_file( f1, f2 );
        if( ret == COMP_DIR || ret == COMP_FILE ){
            // Negating the comparison puts z.txt ahead of a.txt.
            ret = f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase()) * (-1);
        }
        Log.e("Name comp ret desc", ret+"");
        return ret;
    }

    /**
     * For two files the order is by length, smallest first. A directory and a file keep the
     * helper's -1 or 1. Two directories are ordered by name, and so is a pair for which the helper
     * returned 0 because neither kind test held, since 0 equals COMP_DIR.
     */
    private static int _size_compare(File f1, File f2){
        int ret = _compare_dir_file( f1, f2 );
        if( ret == COMP_FILE ){
            // The long difference is reduced to its sign instead of being cast to int. Cast to
            // int, 3,000,000,000 minus 0 would become a negative number and put the larger file
            // first.
            long lastlengthDiff = (f1.length() - f2.length());
            if( lastlengthDiff > 0 )        ret = 1;
            else if( lastlengthDiff < 0 )   ret = -1;
            else                            ret = 0;
        }else if( ret == COMP_DIR ){
            ret = f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
        }
        return ret;
    }

    /**
     * Largest file first: the sign mapping is inverted instead of swapping the operands.
     * Directories and the neither-kind case still sort ascending by name, and all directories
     * still come before files.
     */
    private static int _size_compare_descend(File f1, File f2){
        int ret = _compare_dir_file( f1, f2 );
        if( ret == COMP_FILE ){
            // As in _size_compare, only the sign of the long difference is used, so huge lengths
            // cannot wrap around when turned into a comparator result.
            long lastlengthDiff = (f1.length() - f2.length());
            if( lastlengthDiff > 0 )        ret = -1;
            else if( lastlengthDiff < 0 )   ret = 1;
            else                            ret = 0;
        }else if( ret == COMP_DIR ){
            // Directory names stay ascending here even though files are ordered largest first.
            ret = f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
        }
        return ret;
    }

    /**
     * Oldest file first by File.lastModified, which returns 0 when a file does not exist or cannot
     * be read, so such files come first. Mixed pairs keep the helper's order, and directories are
     * ordered by name.
     */
    private static int _date_compare(File f1, File f2){
        int ret = _compare_dir_file( f1, f2 );
        if( ret == COMP_FILE ){
            // The difference is only tested for its sign, so the long value is never cast to int.
            long lastModifiedDiff = f1.lastModified() - f2.lastModified();
            if( lastModifiedDiff > 0 )        ret = 1;
            else if( lastModifiedDiff < 0 )   ret = -1;
            else                            ret = 0;
        }else if( ret == COMP_DIR ){
            ret = f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
        }
        return ret;
    }

    /**
     * Newest file first; otherwise it follows _date_compare, with directories still first and in
     * ascending name order.
     */
    private static int _date_compare_descend(File f1, File f2){
        // Logs both names and timestamps at error level for each comparison, before the helper
        // runs.
        Log.e("Date Sort", "f1 : " + f1.getName() + f1.lastModified() + " ,f2 : " + f2.getName() + f2.lastModified());
        int ret = _compare_dir_file( f1, f2 );
        if( ret == COMP_FILE ){
            long lastModifiedDiff = (f1.lastModified() - f2.lastModified());
            // The signs are inverted relative to _date_compare, so a larger timestamp, the more
            // recent file, sorts earlier.
            if( lastModifiedDiff > 0 )        ret = -1;
            else if( lastModifiedDiff < 0 )   ret = 1;
            else                            ret = 0;
        }else if( ret == COMP_DIR ){
            // Directory names stay ascending in this mode.
            ret = f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
        }
        return ret;
    }

    // Puts directories before files: -1 dir/file, 1 file/dir, COMP_FILE both files, COMP_DIR otherwise.
    private static int _compare_dir_file(File f1, File f2){
        // Each branch queries the file system again through isDirectory and isFile, so a file
        // deleted during the sort can change its class between comparisons.
        int ret;
        if( f1.isDirectory() && f2.isDirectory() ){
            ret = COMP_DIR;
        }else if( f1.isDirectory() && f2.isFile() ){
            ret = -1;
        }else if( f1.isFile() && f2.isDirectory() ){
            ret = 1;
        }else if( f1.isFile() && f2.isFile() ){
            ret = COMP_FILE;
        }else{
            // Reached when an entry is neither a directory nor a regular file by File's tests, for
            // example a path that no longer exists. The 0 here equals COMP_DIR, so the comparators
            // then compare the pair by name.
            ret = 0;
        }
        return ret;
    }
    /**
     * Lower-cases the extension, given without a dot, before the lookup, so PDF and pdf both give
     * application/pdf. An extension not in the table makes HashMap.get return null, and a null
     * argument throws NullPointerException at toLowerCase.
     */
    public static String getMimeType(String extention) {
        return sMimeTable.get(extention.toLowerCase());
    }
}

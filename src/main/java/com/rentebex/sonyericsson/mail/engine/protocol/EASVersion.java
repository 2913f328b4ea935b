/*
 * Represents the supported ActiveSync protocol versions as fixed BigDecimal constants, so versions
 * compare by numeric value: 2.5 is below 12.0, although as text "12.0" would sort first. The
 * constructor is private, and getInstance maps a version string to one of the seven shared
 * instances, so equal versions are the same object.
 */
package com.rentebex.sonyericsson.mail.engine.protocol;

import java.math.BigDecimal;

public final class EASVersion extends BigDecimal {
    private static final long serialVersionUID = 8250738209549244318L;

    public final static EASVersion EAS_2_0 = new EASVersion("2.0");
    public final static EASVersion EAS_2_1 = new EASVersion("2.1");
    public final static EASVersion EAS_2_5 = new EASVersion("2.5");

    public final static EASVersion EAS_12_0 = new EASVersion("12.0");
    public final static EASVersion EAS_12_1 = new EASVersion("12.1");

    public final static EASVersion EAS_14_0 = new EASVersion("14.0");
    public final static EASVersion EAS_14_1 = new EASVersion("14.1");


    private EASVersion(String value) {
        super(value);
    }

    /**
     * Throws EASVersionException both for null and for any string that is not one of the seven
     * listed versions.
     */
    public static EASVersion getInstance(String version) throws EASVersionException {

        if (version == null)
            throw new EASVersionException("Null EAS protocol version...");

        // String.compareTo is an exact text match here, so "14.10" or " 14.1" is rejected even
        // though it has the same numeric value as 14.1.
        if (version.compareTo("2.0") == 0)
            return EAS_2_0;
        else if (version.compareTo("2.1") == 0)
            return EAS_2_1;
        else if (version.compareTo("2.5") == 0)
            return EAS_2_5;
        else if (version.compareTo("12.0") == 0)
            return EAS_12_0;
        else if (version.compareTo("12.1") == 0)
            return EAS_12_1;
        else if (version.compareTo("14.0") == 0)
            return EAS_14_0;
        else if (version.compareTo("14.1") == 0)
            return EAS_14_1 ;

        throw new EASVersionException("Unknown EAS protocol version...");
    }
}

package com.rentebex.sonyericsson.mail;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.james.mime4j.decoder.DecoderUtil;

/**
 * An RFC 822 mailbox: an address with an optional personal name.
 */
public class Address {

    /**
     * local@domain: no blanks or RFC 822 specials in the local part, dot-separated labels in the
     * domain.
     */
    private static final Pattern ADDRESS_PATTERN =
            Pattern.compile("[^\\s@<>()\\[\\],;:\\\\\"]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*");

    /**
     * A personal name holding one of these is quoted by toString.
     */
    private static final Pattern SPECIALS_PATTERN = Pattern.compile(".*[()<>@,;:\\\\\".\\[\\]].*");

    private final String mAddress;
    private final String mPersonal;

    public Address(String address) {
        this(address, null);
    }

    /**
     * An empty personal name is kept as null.
     */
    public Address(String address, String personal) {
        mAddress = address;
        mPersonal = TextUtils.isEmpty(personal) ? null : personal;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPersonal() {
        return mPersonal;
    }

    /**
     * Parses a comma separated list such as {@code "Doe, John" <j@x.com>, b@y.org}. Entries whose
     * address is not local@domain are dropped, so null, empty or malformed text gives an empty
     * array, never null. RFC 2047 encoded names are decoded.
     */
    public static Address[] parse(String addressList) {
        ArrayList<Address> addresses = new ArrayList<Address>();
        if (!TextUtils.isEmpty(addressList)) {
            for (Rfc822Token token : Rfc822Tokenizer.tokenize(addressList)) {
                String address = token.getAddress();
                if (address != null && ADDRESS_PATTERN.matcher(address).matches()) {
                    String name = token.getName();
                    if (name != null) {
                        // Blanks between two encoded words are not part of the name (RFC 2047).
                        name = DecoderUtil.decodeEncodedWords(name.replaceAll("\\?=\\s+=\\?", "?==?"));
                    }
                    addresses.add(new Address(address, name));
                }
            }
        }
        return addresses.toArray(new Address[addresses.size()]);
    }

    /**
     * "Name <address>", the name quoted when it holds specials, or the bare address; the result
     * parses back to this address.
     */
    @Override
    public String toString() {
        if (mPersonal == null) {
            return mAddress;
        }
        String personal = mPersonal;
        if (SPECIALS_PATTERN.matcher(personal).matches()) {
            personal = "\"" + personal.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return personal + " <" + mAddress + ">";
    }
}

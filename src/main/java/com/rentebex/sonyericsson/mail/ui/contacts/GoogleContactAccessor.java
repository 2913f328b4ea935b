/*
 * Supplies one shared GoogleContactAccessor, chosen once by the platform SDK level and created by
 * reflection: levels below 5, or an unparsable level, load the old accessor class and any other
 * level loads the new one. A failure to load or construct the class is rethrown as
 * IllegalStateException. Subclasses implement search, which looks up an address and reports into a
 * ContactsSenderSearch.
 */
package com.rentebex.sonyericsson.mail.ui.contacts;

import android.content.Context;
import android.os.Build;

public abstract class GoogleContactAccessor {
    private static GoogleContactAccessor sInstance;
    public static GoogleContactAccessor getInstance() {
        if (sInstance == null) {
            int sdkVersion = 0;
            try {
                // If parsing fails, sdkVersion stays 0, which selects the older accessor below.
                sdkVersion = Integer.parseInt(Build.VERSION.SDK);
            } catch (Exception e) {
                /* do nothing here! */
            }
            // Pick the accessor implementation matching the platform's contacts API level.
            String className;
            if (sdkVersion < 5) {
                className = "com.rentebex.sonyericsson.mail.ui.contacts.GoogleOldContactAccessor";
            } else {
                className = "com.rentebex.sonyericsson.mail.ui.contacts.GoogleNewContactAccessor";
            }
            try {
                Class<? extends GoogleContactAccessor> clazz = Class.forName(className)
                        .asSubclass(GoogleContactAccessor.class);
                // Loading by name means only the chosen implementation class is resolved;
                // newInstance needs a public no-argument constructor.
                sInstance = clazz.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        return sInstance;
    }

    public abstract boolean search(Context context, String mEmailAddr,
            ContactsSenderSearch mContactsSenderSearch);
}

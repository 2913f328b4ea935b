package com.rentebex.sonyericsson.mail.ui.mail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/*
 * Caches decoded resource bitmaps through soft references, so the system may
 * reclaim them under memory pressure.
 */
public class ResourceCache {

    private final static String TAG = ResourceCache.class.getSimpleName();

    /**
     * Entries are never removed. A reclaimed bitmap leaves its key with an empty reference until
     * the next lookup fills it again.
     */
    private static final HashMap<Integer, SoftReference<Bitmap>> sCache = new HashMap<Integer, SoftReference<Bitmap>>();

    /**
     * Returns a bitmap by its resource id. Decodes and caches it if it is not cached or has been reclaimed.
     * 
     * @param resourceId Identifier for the resource in question.
     */
    public static Bitmap getBitmap(Context context, int resourceId) {
        SoftReference<Bitmap> result;
        Bitmap bbit = null;

        result = sCache.get(resourceId);
        if (result != null) {
            bbit = result.get();
        }
        // Also true when the reference was reclaimed or an earlier decode returned null. The
        // bitmap is then decoded again and the entry replaced.
        if (null == bbit) {
            // The key is not in the cache, lets load the bitmap from the
            // resources
            bbit = BitmapFactory.decodeResource(context.getResources(), resourceId);
            sCache.put(Integer.valueOf(resourceId), new SoftReference<Bitmap>(bbit));
        }
        return bbit;
    }

}

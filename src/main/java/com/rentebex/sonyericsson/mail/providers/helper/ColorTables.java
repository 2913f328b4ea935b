/*
 * Assigns and caches a display color for each calendar folder, keyed by the folder's row id. The
 * colors live in the CalendarClass table and in one process-wide map. init clears the map and
 * reloads it from the table. If the table is empty, it gives each calendar folder a color from a
 * fixed palette and stores it. Lookups try the map first, then the table, inserting a generated
 * color for folders that have none yet. Map access goes through sLock.
 */
package com.rentebex.sonyericsson.mail.providers.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.providers.objects.CalendarObjects;

import java.util.Map;
import java.util.WeakHashMap;

public class ColorTables {

    /**
     * Filter for calendar folders in the folders table.
     */
    private static final String where = "folder_kind=4";

    /**
     * Process-wide cache from folder row id to color. Weak keys let entries vanish once no Long
     * key is strongly held, so every lookup must tolerate a miss.
     */
    private static Map<Long, Integer> sColorTables = null;

    /**
     * Created lazily under the class lock so all callers share one map.
     */
    public synchronized static Map<Long, Integer> getColorTables() {
        if (null == sColorTables) {
            sColorTables = new WeakHashMap<Long, Integer>();
        }
        return sColorTables;
    }

    public static final int DEFAULT_COLOR = 0xFFBD30FF;

    /**
     * Palette picked by folder row id modulo its length; ids that differ by the table length share
     * a color.
     */
    public static final int colors[] = { -7355617, -16735489, -4061040,
            -4742400, -13712609, -40960, -14694447, -5550362,
            -14848, -8526989, -1703918, -16764673, -65386,
            -4412299, -9861530, -7262208, -8678145, -31796,
            -10534144, -16749568, -33154, -16619667, -2713857,
            -5395307, -11443944, -9109220, -11242635, -8372377,
            -2304174, -13650058, -6508674, -13740731, -5915226,
            -9109220, -8692644, -1891072, -5610673, -3355444,
            -11242635, -4210720, -10262905, -16765302, -6711143,
            -8372377, -9150587, -7798697, -10420087, -10550308,
            -2304174, -2309728, -6790106, -8093847, -11184811 };

    public static final String[] projection = { "color",
            "folder_rowid" };

    /**
     * Call before relying on the cache: it clears the map, then loads every stored folder color
     * into it.
     */
    public void init(ContentResolver cr) {
        Cursor cursor = null;
        Map<Long, Integer> tables = getColorTables();
        boolean hasStoredColor = false;
        clearColorMap(tables);
        try {
            cursor = cr.query(CalendarObjects.CalendarClass.CONTENT_URI, projection, null, null, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                do {
                    int color = cursor.getInt(0);
                    int folderId = cursor.getInt(1);

                    putColorMap(folderId, tables, color);
                    hasStoredColor = true;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Colors are generated only when the table held no row at all, not for individual folders
        // that lack one.
        if (!hasStoredColor) {
            generateTableAtInit(cr);
        }
    }

    /**
     * Inserts a palette color for each calendar folder into the table and caches it in the map.
     */
    private void generateTableAtInit(ContentResolver cr) {
        Cursor cursor = null;
        try {
            cursor = cr.query(EasCalendar.Folders.CONTENT_URI, idProjection, where, null, null);
            Map<Long, Integer> colorMap = getColorTables();
            if ((cursor != null) && cursor.moveToFirst()) {
                do {
                    int folderId = cursor.getInt(0);
                    ContentValues values = new ContentValues();
                    int color = ColorTables.generateColor(cr, folderId);
                    values.put("folder_rowid", folderId);
                    values.put("color", color);
                    cr.insert(CalendarObjects.CalendarClass.CONTENT_URI, values);
                    putColorMap(folderId, colorMap, color);

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    final private static String[] idProjection = { "_id" };

    /**
     * A cache miss, shown by -1, falls through to the table, which inserts a generated color when
     * the folder has no row yet.
     */
    public int getColor(ContentResolver cr, long folter_rid) {
        long rowId = folter_rid;
        Map<Long, Integer> colors = getColorTables();
        int ret = getColorMap(rowId, colors);
        if (ret == -1) {
            ret = getColorFromDatabase(cr, folter_rid);
        }
        return ret;
    }

    /**
     * Row id -1 gives color 0; others index the palette, e.g. with its 53 entries row id 60 picks
     * index 7.
     */
    public static int generateColor(ContentResolver cr, long folder_rowid) {
        int result = 0;
        if (folder_rowid == -1) {
            result = 0;
        } else {
            int nSelect = (int) (folder_rowid % colors.length);
            result = colors[nSelect];
        }
        return result;
    }

    /**
     * Resolves a server folder_id to its row id first, and returns DEFAULT_COLOR when no folder
     * matches.
     */
    public static int getColor(ContentResolver resolver, String folderString) {
        Cursor cursor = resolver.query(EasCalendar.Folders.CONTENT_URI, idProjection,
                "folder_id=?",
                new String[] { folderString }, null);
        try {
            if ((cursor != null) && cursor.moveToFirst()) {
                long folter_rid = cursor.getLong(0);
                return getColorFromDatabase(resolver, folter_rid);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return DEFAULT_COLOR;
    }

    /**
     * Returns the stored color, or generates, inserts and caches one when the folder has no row.
     * DEFAULT_COLOR is returned only if the query returns no cursor.
     */
    public static int getColorFromDatabase(ContentResolver resolver, long folter_rid) {
        Map<Long, Integer> colorMap = getColorTables();
        Cursor cursor = null;
        try {
            cursor = resolver.query(CalendarObjects.CalendarClass.CONTENT_URI, projection,
                   "folder_rowid=" + folter_rid, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    return putColorMapIfNoExist(folter_rid, colorMap, cursor.getInt(0));
                } else {
                    ContentValues values = new ContentValues();
                    int color = ColorTables.generateColor(resolver, folter_rid);
                    values.put("folder_rowid", folter_rid);
                    values.put("color", color);
                    resolver.insert(CalendarObjects.CalendarClass.CONTENT_URI, values);
                    return ColorTables.putColorMap(folter_rid, colorMap, color);
                }
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return DEFAULT_COLOR;
    }

    /**
     * Guards every read and write of the color map.
     */
    private static final Object sLock = new Object();

    private static boolean isEmptyOnColorTable(Map<Long, Integer> colorMap) {
        synchronized (sLock) {
            return colorMap.isEmpty();
        }
    }

    /**
     * Replaces the cached color only when the row id is already cached, and always returns the
     * given color; uncached ids stay uncached.
     */
    private static int putColorMapIfNoExist(Long rowId, Map<Long, Integer> colorMap, int colorValue) {
        synchronized (sLock) {
            if (colorMap.containsKey(rowId)) {
                colorMap.put(rowId, colorValue);
            }
            return colorValue;
        }
    }

    /**
     * Returned by getColorMap when the map has no entry for the row id.
     */
    private static final int NO_COLOR_ON_TABLE = -1;

    private void clearColorMap(Map<Long, Integer> tables) {
        synchronized (sLock) {
            tables.clear();
        }
    }

    private int getColorMap(Long rowId, Map<Long, Integer> colorMap) {
        synchronized (sLock) {
            if ((null != colorMap) && colorMap.containsKey(rowId)) {
                Integer obj = colorMap.get(rowId);
                if (null != obj) {
                    return obj;
                }
            }
        }
        return NO_COLOR_ON_TABLE;
    }

    private static int putColorMap(long rowId, Map<Long, Integer> colorMap, int colorValue) {
        synchronized (sLock) {
            colorMap.put(rowId, colorValue);

            return colorValue;
        }
    }

    /**
     * Writes the new color to the table and hands it to CalendarUtilities; the cache is updated
     * only if the folder is already in it.
     */
    public void setColorOnDatabase(ContentResolver cr, long rowid,
            int color) {
        Map<Long, Integer> colorMap = getColorTables();
        putColorMapIfNoExist(rowid, colorMap, color);
        ContentValues values = new ContentValues();
        values.put("color", color);
        String where = "folder_rowid=" + rowid;
        cr.update(CalendarObjects.CalendarClass.CONTENT_URI, values, where, null);
        CalendarUtilities.changeColorOfCalendar(cr, rowid, color);
    }
}

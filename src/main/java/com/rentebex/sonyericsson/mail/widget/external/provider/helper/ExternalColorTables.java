/*
 * Keeps one color per calendar folder, stored as rows at the CalendarClass URI and cached in a
 * process-wide HashMap keyed by folder row id. init() clears the cache and reloads every stored
 * row. If there are none, it seeds one row per folder that matches the folder_kind filter and
 * picks each color from the fixed palette by row id. getColor() checks the cache first and on a
 * miss calls getColorFromDatabase(), which reads the stored row or creates one.
 * setColorOnDatabase() writes a new color to the database and refreshes only a cached entry.
 */
package com.rentebex.sonyericsson.mail.widget.external.provider.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.rentebex.sonyericsson.mail.widget.external.provider.EasExternalsMetaData;

import java.util.Map;
import java.util.HashMap;

public class ExternalColorTables {

    /**
     * Returned only when the lookup query yields a null cursor.
     */
    public static final int DEFAULT_COLOR = 0xffbd30ff;

    /**
     * Selection used when seeding; it limits the CalendarFolders query to rows whose folder_kind
     * is 4.
     */
    private static final String where = "folder_kind=4";

    /**
     * Palette of 53 color ints, indexed by folder row id modulo its length; changing its size or
     * order changes the color given to any folder that has no stored row yet.
     */
    public final static int colors[] = {
        -7355617, -16735489, -4061040, -4742400, -13712609, -40960, -14694447, -5550362,
        -14848, -8526989, -1703918, -16764673, -65386, -4412299, -9861530, -7262208, -8678145, -31796, -10534144,
        -16749568, -33154, -16619667, -2713857, -5395307, -11443944, -9109220, -11242635, -8372377, -2304174,
        -13650058, -6508674, -13740731, -5915226, -9109220, -8692644, -1891072, -5610673, -3355444, -11242635,
        -4210720, -10262905, -16765302, -6711143, -8372377, -9150587, -7798697, -10420087, -10550308, -2304174,
        -2309728, -6790106, -8093847, -11184811
        };

    /**
     * Marks a cache miss; a cached color equal to -1 also counts as a miss and sends getColor to
     * the database.
     */
    private static final int NO_COLOR_ON_TABLE = -1;

    /**
     * Column order matters: callers read index 0 as the color and index 1 as the folder row id.
     */
    public static final String projection[] = new String[] {
        "color", 
        "folder_rowid"
    };

    /**
     * Created lazily by getColorTables and shared by every instance; it never returns to null, so
     * clearing it is the only reset.
     */
    private static Map<Long, Integer> sColorTables = null;
    private static final Object sLock = new Object();

    public static synchronized Map<Long, Integer> getColorTables(){
    	if(sColorTables == null){
    		// Entries stay cached until the map is cleared. A cache miss always falls back to
    		// the database.
    		sColorTables = new HashMap<Long, Integer>();
    	}
    	
    	return sColorTables;
    }
    
    /**
     * Clears the cache before reloading so that colors from deleted rows do not linger, then
     * copies every CalendarClass row into it.
     */
    public void init(ContentResolver cr) {
    	Cursor cursor = null;
    	
    	Map<Long, Integer> colorMap = getColorTables();
    	clearColorMap(colorMap);

        try {
        	cursor = cr.query(
        			EasExternalsMetaData.CalendarClass.CONTENT_URI, 
        			projection, 
        			null, 
        			null, 
        			null);
            if(cursor != null && cursor.moveToFirst()) {
                do {
                    int color = cursor.getInt(0);
                    int folderId = cursor.getInt(1);
                    putColorMap(folderId, colorMap, color);
                } while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Seeding runs only when the table returned no rows; a single stored row is enough to skip
        // it, and folders without rows are then filled in lazily by getColorFromDatabase.
        if (isEmptyOnColorTable(colorMap)) {
            generateTableAtInit(cr);
        }
    }

    private void generateTableAtInit(ContentResolver cr) {
        Cursor cursor = null;
        try {
        	cursor = cr.query(
        			EasExternalsMetaData.CalendarFolders.CONTENT_URI, 
        			new String[]{
        					EasExternalsMetaData.CalendarFolders._ID
        			}, 
        			where, 
        			null,
        			null);
        	
        	Map<Long, Integer> colorMap = getColorTables();
            if(cursor != null && cursor.moveToFirst()) {
                do {
                    int folderId = cursor.getInt(0);

                    ContentValues values = new ContentValues();
                    int color = generateColor(cr, folderId);
                    values.put("folder_rowid", folderId);
                    values.put("color", color);
                    cr.insert(EasExternalsMetaData.CalendarClass.CONTENT_URI, values);
                    putColorMap(folderId, colorMap, color);
                } while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public int getColor(ContentResolver cr, long folderRid) {
        Long id = new Long(folderRid);
        
        Map<Long, Integer> colorMap = getColorTables();
        int color = NO_COLOR_ON_TABLE;
        
        color = getColorMap(id, colorMap);

        if (color == NO_COLOR_ON_TABLE) {
            color = getColorFromDatabase(cr, folderRid);
        }

        return color;
    }

    public static int generateColor(ContentResolver cr, long folderRid) {
        // A row id of -1 yields color 0 and bypasses the palette.
        if (folderRid == -1) {
            return 0;
        }
        // Pick a palette entry based on the folder row id
        int nSelect = (int)(folderRid % ExternalColorTables.colors.length);
        // Example: folderRid 60 gives 60 % 53 = 7, so colors[7]; row ids 7 and 60 share a color.
        return ExternalColorTables.colors[nSelect];
    }

    /**
     * Returns the stored color if a row exists; otherwise it generates a color, inserts it and
     * caches it. The row id is concatenated straight into the selection string.
     */
    public static int getColorFromDatabase(ContentResolver cr, long folderRid) {
        Map<Long, Integer> colorMap = getColorTables();
        Cursor cursor = null;
        try {
        	cursor = cr.query(
        			EasExternalsMetaData.CalendarClass.CONTENT_URI, 
        			projection, 
        			"folder_rowid=" + folderRid, 
        			null, 
        			null);

            if(cursor != null){
                if (cursor.moveToFirst()) {
                    Long id = new Long(folderRid);
                    int color = cursor.getInt(0);
                    color = putColorMapIfNoExist(id, colorMap, color);
                    return color;
                } 
                else {
                    // No row exists for this folder, so the palette color is written to the
                    // database before it is cached, and later lookups and the next init see the
                    // same value.
                    ContentValues values = new ContentValues();
                    int color = generateColor(cr, folderRid);
                    values.put("folder_rowid", folderRid);
                    values.put("color", color);
                    cr.insert(EasExternalsMetaData.CalendarClass.CONTENT_URI, values);
                    color = putColorMap(folderRid, colorMap, color);
                    return color;
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return DEFAULT_COLOR;
    }

    private static boolean isEmptyOnColorTable(Map<Long, Integer> colorMap){
        synchronized(sLock){           
            return colorMap.isEmpty(); 
        }
    }

    private static int putColorMapIfNoExist(Long folderRid, Map<Long, Integer> colorMap, int color){
        synchronized(sLock){
            if (colorMap.containsKey(folderRid)){
                colorMap.put(folderRid, new Integer(color));
            }
        }
        return color;
    }
    
    private int getColorMap(Long id, Map<Long, Integer> colorMap){
        synchronized(sLock){
            if(colorMap!=null && colorMap.containsKey(id)) {
                Integer c = colorMap.get(id);
                if(c != null) {
                    return c.intValue();
                }
            }
        }
        return NO_COLOR_ON_TABLE;
    }

    private void clearColorMap(Map<Long, Integer> colorMap){
        synchronized(sLock){
            colorMap.clear();
        }
    }

    private static int putColorMap(long folderRid, Map<Long, Integer> colorMap, int color){
        synchronized(sLock){
            colorMap.put(new Long(folderRid), new Integer(color));
            return color;
        }
    }
    
    /**
     * Refreshes the cache entry only if one exists, so an uncached folder picks up the new color
     * on its next database lookup. The update changes existing rows only and inserts nothing when
     * the folder has no row.
     */
    public void setColorOnDatabase(ContentResolver cr, long folderId, int color) {
        Map<Long, Integer> colorMap = getColorTables();
        synchronized(sLock){
            if (colorMap.containsKey(folderId)) {
                putColorMap(folderId, colorMap, color);
            }
        }

        ContentValues values = new ContentValues();
        values.put("color", color);
        String where = "folder_rowid=" + folderId;
        cr.update(EasExternalsMetaData.CalendarClass.CONTENT_URI, values, where, null);
    }
}

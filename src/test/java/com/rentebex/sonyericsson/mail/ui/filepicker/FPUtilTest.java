/*
 * Checks FPUtil's file sorting, size text and MIME type lookup, using real files in a JUnit
 * temporary folder so that lengths and directory flags are genuine.
 */
package com.rentebex.sonyericsson.mail.ui.filepicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FPUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String name, int size) throws IOException {
        // Writes size zero bytes, so the file's length equals size and the size sort has lengths
        // to compare.
        File f = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    @Test
    public void sortKeepsDirectoriesFirstInEveryOrder() throws IOException {
        File b = file("b.txt", 30);
        File a = file("a.txt", 10);
        File dir = tmp.newFolder("zdir");

        // The folder is named zdir, after both files by name, yet comes first in every order, so
        // directories are placed before files.
        assertArrayEquals(new File[] {dir, a, b},
                FPUtil.SortFileArray(new File[] {b, dir, a}, FPUtil.SORT_NAME));
        assertArrayEquals(new File[] {dir, b, a},
                FPUtil.SortFileArray(new File[] {a, b, dir}, FPUtil.SORT_NAME_DESCEND));
        // By size descending, the 30-byte b.txt comes before the 10-byte a.txt.
        assertArrayEquals(new File[] {dir, b, a},
                FPUtil.SortFileArray(new File[] {a, dir, b}, FPUtil.SORT_SIZE_DESCEND));
    }

    @Test
    public void sizesUseDecimalUnitsAndTypesIgnoreCase() {
        // Units step by 1000 and the fraction is dropped: 1,500,000 gives 1MB, and 999,999 is
        // still below a thousand KB, so it gives 999KB.
        assertEquals("1MB", FPUtil.UnitConvertCapability(1500000));
        assertEquals("999KB", FPUtil.UnitConvertCapability(999999));
        assertEquals("999B", FPUtil.UnitConvertCapability(999));
        // The extension is given in capitals and still maps to the PowerPoint type.
        assertEquals("application/vnd.ms-powerpoint", FPUtil.getMimeType("PPS"));
    }
}

/*
 * Checks that the local-file content provider serves a file's bytes and a caller-chosen MIME type
 * through a URI built from the file's absolute path. The test registers the provider under its
 * authority and writes a file whose folder and name contain a space and a '#'. It then builds the
 * URI and reads the type and the content back through the application's ContentResolver. Last, it
 * expects a directory to be refused.
 */
package com.rentebex.sonyericsson.mail.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EasLocalFileProviderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void servesFileAndTypeUnderItsOwnPath() throws Exception {
        Robolectric.setupContentProvider(EasLocalFileProvider.class,
                "com.rentebex.sonyericsson.mail.providers.localfile");
        // The space and the '#' must survive encoding into the URI, since the assertions below
        // compare the decoded path and last segment with the raw names.
        File file = new File(tmp.newFolder("my certs"), "a #1.p12");
        Files.write(file.toPath(), "pkcs data".getBytes(StandardCharsets.US_ASCII));

        Uri uri = EasLocalFileProvider.constructRawUri(file.getAbsolutePath(), "pkcs");
        assertEquals(file.getAbsolutePath(), uri.getPath());
        assertEquals("a #1.p12", uri.getLastPathSegment());

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertEquals("pkcs", resolver.getType(uri));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("pkcs data", IOUtils.toString(in, StandardCharsets.US_ASCII));
        }
        try {
            // A directory, given with no type, cannot be opened as a stream, so
            // FileNotFoundException is the expected outcome; fail() is reached only if the open
            // succeeds.
            resolver.openInputStream(EasLocalFileProvider.constructRawUri(file.getParent(), null));
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}

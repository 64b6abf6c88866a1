/*
 * Checks the zip that Compressor writes from a list of file paths. Photos get entries named by the
 * MD5 of their bytes, with the extension kept. Sounds are named by the MD5 of their base name. A
 * .dat settings file is moved to amemset.dat and stored under the MD5 of amemset. Each test writes
 * small text files under StorageUtils' task directory, zips them, and reads every entry back into
 * a map from name to content.
 */
package com.beldeza.Utils;

import android.app.Application;

import com.weltedex.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CompressorTest {

    private Application app;
    private File dir;

    @Before
    public void setUp() throws Exception {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        dir = StorageUtils.getTaskDataDirectory(app);
        // Files in the other subfolder show that the folder plays no part in entry names.
        new File(dir, "other").mkdirs();
    }

    /** Photos are stored under the hash of their content, each content once. */
    @Test
    public void zipsPhotosUnderContentHashNamesOnceEach() throws Exception {
        // a and same share the content pic, so a single entry stands for both.
        File a = file("a.jpg", "pic"), same = file("other/b.jpg", "pic"), c = file("c.png", "red");
        File zip = new File(dir, "photos.zip");

        // Three paths go in, and two entries are expected out.
        new Compressor(app, zip.getPath(), Arrays.asList(a.getPath(), same.getPath(), c.getPath())).zipFiles();

        Map<String, String> expected = new HashMap<>();
        expected.put(md5("pic") + ".jpg", "pic"); // md5 ed09..., whose 0x09 keeps its leading zero
        expected.put(md5("red") + ".png", "red");
        assertEquals(expected, entries(zip));
    }

    /** Sounds are named by the hash of their file name; the settings file is moved to amemset.dat. */
    @Test
    public void soundsAreNamedByTheirNameAndSettingsBecomeAmemset() throws Exception {
        File song = file("song.mp3", "music"), settings = file("other/task7.dat", "settings");
        File zip = new File(dir, "task.zip");

        new Compressor(app, zip.getPath(), Arrays.asList(song.getPath(), settings.getPath())).zipFiles();

        Map<String, String> expected = new HashMap<>();
        expected.put(md5("song") + ".mp3", "music");
        expected.put(md5("amemset") + ".dat", "settings");
        assertEquals(expected, entries(zip));
        // The settings file is moved, not copied, to amemset.dat at the top of the task directory.
        assertFalse(settings.exists());
        assertTrue(new File(dir, "amemset.dat").exists());
    }

    private File file(String name, String content) throws Exception {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
        return file;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // BigInteger with signum 1 reads the digest as positive. %032x pads the result to 32 hex
        // digits and puts back leading zeros that plain hex would drop.
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static Map<String, String> entries(File zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        // try-with-resources closes the ZipFile after all entries are read.
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : java.util.Collections.list(file.entries())) {
                // getSize comes from the zip's central directory, so it is known for each entry.
                // readFully fails if fewer bytes arrive.
                byte[] bytes = new byte[(int) entry.getSize()];
                new java.io.DataInputStream(file.getInputStream(entry)).readFully(bytes);
                entries.put(entry.getName(), new String(bytes, "UTF-8"));
            }
        }
        return entries;
    }
}

/*
 * Tests ObbTools against an activity started under Robolectric: the path it builds for the main
 * OBB, mounting that OBB, unzipping one file into a folder, and unpacking the whole OBB into
 * OUT_PATH. Each test writes its own zip with the zip helper. startEngine clears the OBB folder
 * and OUT_PATH before every test, so files left by one test cannot change the outcome of the next.
 */
package org.cocos2dx.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.storage.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObbToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Cocos2dxActivity activity;

    @Before
    public void startEngine() throws IOException {
        ShadowEnvironment.addExternalDir("sdcard");
        // create() runs onCreate, which stores this activity as the static context returned by
        // Cocos2dxActivity.getContext().
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).create().get();
        // Each test starts with no OBB file and no unpacked output from an earlier run.
        deleteTree(activity.getObbDir().toPath());
        deleteTree(new File(ObbTools.OUT_PATH).toPath());
    }

    @Test
    public void getObbFilepath() {
        // With version code 12, the expected name is main.12.<package>.obb inside the activity's
        // OBB folder.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 12;
        assertEquals(new File(activity.getObbDir(), "main.12." + activity.getPackageName() + ".obb").getPath(),
                ObbTools.getObbFilepath());

        // Once the package is removed, getObbFilepath returns null instead of a path.
        shadowOf(activity.getPackageManager()).removePackage(activity.getPackageName());
        assertNull(ObbTools.getObbFilepath());
    }

    @Test
    public void mountObb() throws IOException {
        // Setup deleted the OBB folder, so there is nothing to mount and the result is null.
        assertNull(ObbTools.mountObb());

        String obb = ObbTools.getObbFilepath();
        zip(new File(obb), "a.txt", "A");
        String mounted = ObbTools.mountObb();
        assertNotNull(mounted);
        // The returned path must be the mount point that StorageManager records for this OBB path.
        assertEquals(activity.getSystemService(StorageManager.class).getMountedObbPath(obb), mounted);
    }

    @Test
    public void unzipFile() throws IOException {
        // "d/" is an explicit folder entry with no content, while e/f/b.txt has parent folders
        // with no entries of their own. Both ways of producing folders are covered.
        File zip = zip(tmp.newFile("t.zip"), "d/", null, "d/a.txt", "A", "e/f/b.txt", "B");
        File out = new File(tmp.getRoot(), "out");
        assertTrue(ObbTools.unzipFile(zip.getPath(), out.getPath()));
        assertTrue(new File(out, "d").isDirectory());
        assertEquals("A", read(new File(out, "d/a.txt")));
        assertEquals("B", read(new File(out, "e/f/b.txt")));
    }

    @Test
    public void unzipFileRefuses() throws IOException {
        File out = new File(tmp.getRoot(), "out");
        // The entry "../x" would resolve to a path outside out, so unzipFile must return false and
        // write nothing beside out.
        File escaping = zip(tmp.newFile("escape.zip"), "../x", "X");
        assertFalse(ObbTools.unzipFile(escaping.getPath(), out.getPath()));
        assertFalse(new File(tmp.getRoot(), "x").exists());

        // A zip file that does not exist also yields false.
        assertFalse(ObbTools.unzipFile(new File(tmp.getRoot(), "none.zip").getPath(), out.getPath()));
    }

    @Test
    public void unZipObb() throws IOException {
        zip(new File(ObbTools.getObbFilepath()), "data/level.txt", "L");
        ObbTools.unZipObb();
        assertEquals("L", read(new File(ObbTools.OUT_PATH, "data/level.txt")));

        // Writing a new zip over the same OBB path and unpacking again must replace the file
        // content from the first run.
        zip(new File(ObbTools.getObbFilepath()), "data/level.txt", "Updated");
        ObbTools.unZipObb();
        assertEquals("Updated", read(new File(ObbTools.OUT_PATH, "data/level.txt")));
    }

    /** Pairs of name and content; a null content makes a folder entry. */
    private static File zip(File file, String... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come as name and content pairs, so the index steps by two.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                if (entries[i + 1] != null) {
                    out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return file;
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    private static void deleteTree(Path root) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse order lists children before their parents, so each folder is already
                // empty when it is deleted.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}

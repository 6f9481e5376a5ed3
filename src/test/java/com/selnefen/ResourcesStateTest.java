/*
 * Exercises ResourcesState in a temporary folder: readApk on a hand-built zip, load on
 * hand-written state lines, and update with a recording Updater whose result depends on the path
 * suffix. The update tests seed state first, then change expected values, contents or timestamps,
 * and check the {bytes, files} totals and which paths reached the Updater.
 */
package com.selnefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourcesStateTest {
    @Rule
    public final TemporaryFolder temporary = new TemporaryFolder();

    /**
     * Every path passed to the test Updater; cleared between runs so that a check sees a single
     * update.
     */
    private final List<String> updated = new ArrayList<String>();

    private static void write(final File file, final String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private File state() {
        return new File(temporary.getRoot(), "state");
    }

    /**
     * Runs update with an Updater that writes "data", nothing for paths that
     * end in "empty", and fails for paths that end in "fails".
     */
    private int[] update(final Map<String, String> expected) throws IOException {
        return ResourcesState.update(expected, temporary.getRoot(), state(), new ResourcesState.Updater() {
            @Override
            public int update(final String relativePath) {
                updated.add(relativePath);

                if (relativePath.endsWith("fails")) {
                    return -1;
                }

                final String text = relativePath.endsWith("empty") ? "" : "data";

                try {
                    write(new File(temporary.getRoot(), relativePath), text);
                } catch (final IOException exception) {
                    throw new UncheckedIOException(exception);
                }

                return text.length();
            }
        });
    }

    @Test
    public void readApkKeepsFilesUnderAssetsResources() throws IOException {
        final File apk = temporary.newFile("app.apk");
        final byte[] data = "data".getBytes(StandardCharsets.UTF_8);
        final ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));

        try {
            // Only the file under assets/resources/ should come back; the directory entry and the
            // entries outside that folder are expected to be skipped.
            for (final String name : new String[] {"assets/resources/dir/", "assets/resources/dir/a", "assets/b", "res/c"}) {
                zip.putNextEntry(new ZipEntry(name));

                if (!name.endsWith("/")) {
                    zip.write(data);
                }
            }
        } finally {
            zip.close();
        }

        final CRC32 crc = new CRC32();
        crc.update(data);

        // The value is the CRC-32 in lower-case hex without leading zeros, a space and the byte
        // length, and the key drops the assets/ prefix.
        assertEquals(
            Collections.singletonMap("resources/dir/a", Long.toHexString(crc.getValue()) + " 4"),
            ResourcesState.readApk(apk.getPath())
        );
    }

    @Test
    public void loadKeepsWholeLinesKeyedByPath() throws IOException {
        assertTrue(ResourcesState.load(state()).isEmpty());

        // The first line has three fields before a path that itself holds tabs; the second has too
        // few fields and should be dropped.
        write(state(), "v\t1\t2\tpath\twith\ttabs\nshort\tline\n");

        final Map<String, String[]> entries = ResourcesState.load(state());

        assertEquals(Collections.singleton("path\twith\ttabs"), entries.keySet());
        assertArrayEquals(new String[] {"v", "1", "2", "path\twith\ttabs"}, entries.get("path\twith\ttabs"));
    }

    @Test
    public void updateRewritesOnlyWhatChanged() throws IOException {
        final Map<String, String> expected = new HashMap<String, String>();

        for (final String name : new String[] {"same", "empty", "version", "size", "mtime"}) {
            expected.put("resources/" + name, "v");
        }

        update(expected);
        updated.clear();

        // Each of the next three changes should force one rewrite: a new expected value, a size
        // that differs while the mtime is put back, and an mtime moved ten seconds earlier.
        expected.put("resources/version", "w");

        final File size = new File(temporary.getRoot(), "resources/size");
        final long sizeMtime = size.lastModified();
        write(size, "longer");
        size.setLastModified(sizeMtime);

        final File mtime = new File(temporary.getRoot(), "resources/mtime");
        mtime.setLastModified(mtime.lastModified() - 10000);

        // 12 bytes over 4 files: "data" for version, size and mtime, plus the empty file, which is
        // handed to the Updater again though nothing about it changed.
        assertArrayEquals(new int[] {12, 4}, update(expected));
        // Calls follow HashMap iteration order, so the list is sorted before comparing.
        Collections.sort(updated);
        assertEquals(Arrays.asList("resources/empty", "resources/mtime", "resources/size", "resources/version"), updated);
    }

    @Test
    public void updateCountsAFailureButRecordsOnlyWhatWasWritten() throws IOException {
        // A stale record for a path that is no longer expected.
        write(state(), "v\t4\t1\tresources/gone\n");

        final Map<String, String> expected = new HashMap<String, String>();
        expected.put("resources/ok", "v");
        expected.put("resources/fails", "v");

        // Both paths count as files, but only the 4 bytes of the successful write count toward the
        // byte total.
        assertArrayEquals(new int[] {4, 2}, update(expected));
        // Neither the failed path nor the stale record is written back to the state file.
        assertEquals(Collections.singleton("resources/ok"), ResourcesState.load(state()).keySet());
    }
}

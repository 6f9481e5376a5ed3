/*
 * Keeps the extracted copies of the APK's assets/resources/ files in step with the packaged ones,
 * using a tab-separated state file so that unchanged files are not rewritten. readApk turns the
 * zip directory into a map from relative path to a version string. update takes that map and loads
 * the previously recorded state via load. It then compares each entry's recorded version, size and
 * mtime against the file on disk, and calls the Updater only for entries that differ. The state
 * file is the only thing shared between runs, and the version strings it stores must come from
 * readApk to compare equal.
 */
package com.selnefen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * APK-asset sync logic: reading the expected resources out of the packaged
 * APK, and updating the extracted files so that they match.
 */
final class ResourcesState {
    /**
     * Only PREFIX is stripped from matching entry names, so keys keep FOLDER, e.g.
     * "resources/a.txt", which update then resolves under its folder argument.
     */
    private static final String PREFIX = "assets/";
    private static final String FOLDER = "resources/";

    private ResourcesState() {}

    /**
     * Reads the expected state from the APK's zip directory: for every file
     * under "assets/resources/", its CRC and size, keyed by its path relative
     * to "assets/".
     */
    static Map<String, String> readApk(final String apkPath) throws IOException {
        final Map<String, String> expected = new HashMap<String, String>();

        final ZipFile zipFile = new ZipFile(apkPath);

        try {
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                final String name = entry.getName();

                // Directory entries are skipped; the value joins the hex CRC and the uncompressed
                // size with a space, so a change in either makes the entry out of date.
                if (!entry.isDirectory() && name.startsWith(PREFIX + FOLDER)) {
                    expected.put(
                        name.substring(PREFIX.length()),
                        Long.toHexString(entry.getCrc()) + " " + entry.getSize()
                    );
                }
            }
        } finally {
            zipFile.close();
        }

        return expected;
    }

    /**
     * Parses {state}, or an empty map if it doesn't exist yet. Lines are
     * "version\tsize\tmtime\tpath", keyed by path.
     */
    static Map<String, String[]> load(final File state) {
        final Map<String, String[]> entries = new HashMap<String, String[]>();

        if (!state.exists()) {
            return entries;
        }

        try {
            final BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                    new FileInputStream(state),
                    StandardCharsets.UTF_8
                )
            );

            try {
                String line;

                while ((line = reader.readLine()) != null) {
                    // The limit of 4 keeps any further tabs inside the path field, lines with
                    // fewer fields are silently dropped, and a duplicated path keeps its last
                    // line.
                    final String[] parts = line.split("\t", 4);

                    if (parts.length == 4) {
                        entries.put(parts[3], parts);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (final IOException exception) {
            // An unreadable state file counts as empty, so everything gets
            // updated again.
            entries.clear();
        }

        return entries;
    }

    /**
     * Applies the expected APK state: anything that differs from what {state}
     * records, or is empty on disk, gets (re)written via {updater}, everything
     * else is skipped, and {state} itself is then rewritten.
     *
     * @param updater called for each out-of-date entry, passed a path
     *                relative to the "assets/" folder at the APK root.
     *                Returns the number of bytes written.
     * @return {totalBytes, totalFiles}, where totalFiles counts the
     *         out-of-date entries.
     */
    static int[] update(
        final Map<String, String> expected,
        final File folder,
        final File state,
        final Updater updater
    ) throws IOException {
        final Map<String, String[]> previous = load(state);
        final List<String> relatives = new ArrayList<String>(
            expected.keySet()
        );

        // Sorting gives the rewritten state file a fixed order regardless of HashMap iteration
        // order.
        Collections.sort(relatives);

        int totalBytes = 0;
        int totalFiles = 0;
        final StringBuilder newState = new StringBuilder();

        for (final String relative : relatives) {
            final String version = expected.get(relative);
            final File destination = new File(folder, relative);
            // A missing file reports length 0 and lastModified 0, so the onDiskSize != 0 check
            // below forces a missing or empty file to be rewritten even when its record matches.
            final long onDiskSize = destination.length();
            final long onDiskMtime = destination.lastModified();
            final String[] previousEntry = previous.get(relative);
            // Example: a record of version "1f 100", size 100 and mtime 5 against a disk file of
            // size 100 and mtime 7 is out of date, because the mtime string differs.
            final boolean unchanged = previousEntry != null
                && previousEntry[0].equals(version)
                && onDiskSize != 0
                && previousEntry[1].equals(
                    Long.toString(onDiskSize)
                )
                && previousEntry[2].equals(
                    Long.toString(onDiskMtime)
                );
            // For unchanged entries these on-disk values equal the recorded ones, so the record is
            // carried over as is.
            long finalSize = onDiskSize;
            long finalMtime = onDiskMtime;

            if (unchanged) {
                // Same version, size and mtime as recorded: skip it.
            } else {
                // Counted before the updater runs, so entries whose updater returns a negative
                // value are still included in totalFiles.
                totalFiles++;

                final int bytesWritten = updater.update(relative);

                if (bytesWritten < 0) {
                    // Leaving the entry out of the new state means the next run finds no record
                    // for it and treats it as out of date again.
                    continue; // see Updater — skipped, don't record it
                }

                totalBytes += bytesWritten;

                // Re-stat after writing: record the state the update left
                // on disk.
                finalSize = destination.length();
                finalMtime = destination.lastModified();
            }

            newState.append(version);
            newState.append('\t');
            newState.append(finalSize);
            newState.append('\t');
            newState.append(finalMtime);
            newState.append('\t');
            newState.append(relative);
            newState.append('\n');
        }

        // Write to a temp file and rename rather than overwriting directly,
        // so an interrupted write never leaves a partial state file.
        final File temporaryState = new File(state.getPath() + ".tmp");
        final Writer writer = new OutputStreamWriter(
            new FileOutputStream(temporaryState),
            StandardCharsets.UTF_8
        );

        try {
            writer.write(newState.toString());
        } finally {
            writer.close();
        }

        // A failed rename throws, leaving the previous state file untouched and the temporary file
        // behind.
        if (!temporaryState.renameTo(state)) {
            throw new IOException("Could not rename " + temporaryState + " to " + state);
        }

        // totalBytes is an int sum of the updater's int results.
        return new int[] {totalBytes, totalFiles};
    }

    interface Updater {
        /**
         * Called to (re)create one out-of-date resource. Returns the number
         * of bytes written, or a negative value to leave the entry out of the
         * state.
         */
        int update(String relativePath);
    }
}

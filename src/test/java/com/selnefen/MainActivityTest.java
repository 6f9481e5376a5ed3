/*
 * Starts MainActivity under Robolectric against the app's packaged assets. It checks the files
 * folder and the summary line logged under the Selnefen tag: the first start extracts every file,
 * a repeat start writes nothing, and a later start rewrites only deleted or emptied files.
 */
package com.selnefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts the app as its launcher does, and returns the line it logged. */
    private static String start() {
        Robolectric.buildActivity(MainActivity.class).setup();

        // Log items for the tag build up across a test's starts, so the last one is the line from
        // the start just made.
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Selnefen");

        return logs.get(logs.size() - 1).msg;
    }

    /** Asserts that each packaged file stands extracted in the files folder with its bytes. */
    private static void assertExtracted(final Application app) throws IOException {
        // The paths come from the APK's own zip listing, so every file the activity should extract
        // is checked.
        for (final String relative : ResourcesState.readApk(app.getPackageResourcePath()).keySet()) {
            final InputStream asset = app.getAssets().open(relative);

            try {
                assertArrayEquals(
                    relative,
                    asset.readAllBytes(),
                    Files.readAllBytes(new File(app.getFilesDir(), relative).toPath())
                );
            } finally {
                asset.close();
            }
        }
    }

    @Test
    public void startExtractsEveryPackagedFileOnce() throws IOException {
        final Application app = RuntimeEnvironment.getApplication();

        start();

        assertExtracted(app);
        assertTrue(new File(app.getFilesDir(), "resources.state").isFile());
        // Nothing changed since the first start, so the second start is expected to extract
        // nothing and report zeros.
        assertEquals("Updated 0 files, 0 bytes", start());
    }

    @Test
    public void startRestoresARemovedOrEmptiedFileAlone() throws IOException {
        final Application app = RuntimeEnvironment.getApplication();

        start();

        assertTrue(new File(app.getFilesDir(), "resources/a.txt").delete());
        // Opening a FileOutputStream truncates b.txt to zero bytes but leaves the file in place.
        new FileOutputStream(new File(app.getFilesDir(), "resources/sub/b.txt")).close();

        // Only a.txt and b.txt should be rewritten; 12 is their two sizes added together.
        assertEquals("Updated 2 files, 12 bytes", start());
        assertExtracted(app);
    }
}

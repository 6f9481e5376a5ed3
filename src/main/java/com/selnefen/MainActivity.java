package com.selnefen;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The launcher Activity: at each start, brings the extracted copies of the
 * APK's assets/resources/ files in the files folder up to date.
 */
public class MainActivity extends Activity {
    private static final String TAG = "Selnefen";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            final int[] totals = ResourcesState.update(
                ResourcesState.readApk(getPackageResourcePath()),
                getFilesDir(),
                new File(getFilesDir(), "resources.state"),
                new ResourcesState.Updater() {
                    @Override
                    public int update(final String relativePath) {
                        return extract(relativePath);
                    }
                }
            );

            Log.i(TAG, "Updated " + totals[1] + " files, " + totals[0] + " bytes");
        } catch (final IOException exception) {
            Log.e(TAG, "Could not update the resources", exception);
        }
    }

    /**
     * Copies one asset to the same relative path in the files folder, and
     * returns the number of bytes written, or -1 where the copy fails.
     */
    private int extract(final String relativePath) {
        final File destination = new File(getFilesDir(), relativePath);

        destination.getParentFile().mkdirs();

        try {
            final InputStream input = getAssets().open(relativePath);

            try {
                final OutputStream output = new FileOutputStream(destination);

                try {
                    final byte[] buffer = new byte[8192];
                    int total = 0;
                    int count;

                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                        total += count;
                    }

                    return total;
                } finally {
                    output.close();
                }
            } finally {
                input.close();
            }
        } catch (final IOException exception) {
            Log.e(TAG, "Could not extract " + relativePath, exception);
            return -1;
        }
    }
}

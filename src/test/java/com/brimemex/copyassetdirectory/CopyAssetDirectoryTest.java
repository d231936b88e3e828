/*
 * Robolectric tests for CopyAssetDirectory.execute, which copies the asset folder data into
 * files/out. The first test gives the target 100 available blocks and expects both files copied,
 * with the progress dialog at 100 and dismissed. The second gives it none and expects no file
 * written and an alert showing the expected message.
 */
package com.brimemex.copyassetdirectory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class CopyAssetDirectoryTest {
    private Activity activity;
    private File dest;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dest = new File(activity.getFilesDir(), "out");
    }

    // execute must run off the main thread, whose looper is idled meanwhile
    private CopyAssetDirectory copy() throws Exception {
        // A one-element array lets the lambda hand back its result.
        final CopyAssetDirectory[] result = new CopyAssetDirectory[1];
        Thread worker = new Thread(() -> result[0] = CopyAssetDirectory.execute(activity, "data", dest.getPath(), "复制资源"));
        worker.start();
        // Up to 500 rounds of 10 ms, about 5 s of real time, draining the main looper so the
        // dialogs the worker posts get shown; the loop ends as soon as the worker finishes.
        for (int i = 0; i < 500 && worker.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last drain runs whatever the worker posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void copiesTheFolderBehindAProgressDialog() throws Exception {
        // Registered before execute runs, so execute sees 100 available blocks at dest.
        ShadowStatFs.registerStats(dest, 100, 100, 100);
        CopyAssetDirectory copy = copy();

        assertTrue(copy.IsFinished());
        assertEquals("alpha\n", Files.readString(new File(dest, "a.txt").toPath()));
        assertEquals("nested bravo\n", Files.readString(new File(dest, "sub/b.txt").toPath()));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, dialog.getProgress());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void writesNothingWithoutEnoughSpace() throws Exception {
        ShadowStatFs.registerStats(dest, 100, 0, 0);
        CopyAssetDirectory copy = copy();

        assertFalse(copy.IsFinished());
        assertFalse(new File(dest, "a.txt").exists());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("请保证设备有 1 MB 的存储空间", shadowOf(alert).getMessage().toString());
    }
}

/*
 * Checks both answers to the storage-permission request at launch. Granted, the tools are
 * installed executable in the data dir, with a success snackbar and the welcome view. Refused, the
 * app shows a toast and finishes.
 */
package com.obdenex.imagekitchenforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void grantedInstallsToolsAndShowsWelcome() throws Exception {
        MainActivity activity = Host.start();
        String dataDir = activity.getApplicationInfo().dataDir;
        for (String tool : new String[]{"unpackimg.sh", "repackimg.sh", "simg2img"}) {
            assertTrue(tool, new File(dataDir, tool).canExecute());
        }
        assertEquals("Initialize successfully!", Host.snackbar());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome_layout).getVisibility());
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
    }

    @Test
    public void refusedShowsToastAndFinishes() throws Exception {
        Host.install(false);
        // The activity is built directly instead of through Host.launch, so the test can answer
        // the permission request itself.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app asks with request code 1, and the denial is fed back under that same code.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Storage permission is required to access local storage on this device",
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}

package com.obdenex.imagekitchenforandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;

/**
 * Does the host's part for the launcher and the tests: the user granting the storage permission,
 * the installer placing the native libraries and the data dir, the launcher starting the app.
 */
class Host {
    static final File STORAGE = new File("target/external-storage").getAbsoluteFile();

    /** Installs the app; external storage is one fixed folder, emptied, as on a device. */
    static void install(boolean grant) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("stubs.dir") + "/lib";
        new File(app.getApplicationInfo().dataDir).mkdirs();
        FileUtils.deleteDirectory(STORAGE);
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        Environment.getExternalStorageDirectory().mkdirs();
    }

    /** Installs the app with the permission granted, starts it and lets its set-up finish. */
    static MainActivity start() throws IOException {
        install(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Runs the main Looper until no shell command is left running and nothing is queued. */
    static void settle() {
        long end = System.currentTimeMillis() + 60000;
        int quiet = 0;
        while (quiet < 4 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = ProcessHandle.current().children().count() > 0
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The text of the newest Snackbar, or null. */
    static String snackbar(MainActivity activity) {
        ViewGroup coordinator = activity.findViewById(R.id.layout_coordinator);
        for (int i = coordinator.getChildCount() - 1; i >= 0; i--) {
            View text = coordinator.getChildAt(i).findViewById(com.google.android.material.R.id.snackbar_text);
            if (text != null) {
                return ((TextView) text).getText().toString();
            }
        }
        return null;
    }
}

package com.obdenex.imagekitchenforandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
    }

    /** Installs the app with the permission granted, then launches it. */
    static MainActivity start() throws IOException {
        install(true);
        return launch();
    }

    /** Starts the installed app and lets its set-up finish. */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        snackbars.clear();
        ViewGroup coordinator = activity.findViewById(R.id.layout_coordinator);
        for (int i = 0; i < coordinator.getChildCount(); i++) {
            record(coordinator.getChildAt(i));
        }
        coordinator.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                record(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        settle();
        // as a user waits for the start's Snackbar to go
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    /**
     * Runs the main Looper, its clock running ahead of the real one so that animations and the
     * Snackbars' turns end, until the app has no work left: no queued message, shell or thread.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 60000;
        int quiet = 0;
        while (quiet < 8 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            quiet = busy() ? 0 : quiet + 1;
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static boolean busy() {
        if (!shadowOf(Looper.getMainLooper()).isIdle() || ProcessHandle.current().children().count() > 0) {
            return true;
        }
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getKey() == Thread.currentThread() ? new StackTraceElement[0] : thread.getValue()) {
                if (frame.getClassName().matches("(e\\.b\\.a|com\\.obdenex|io\\.reactivex)\\..*")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Clicks a view of the activity, a FAB say, and lets the app's work finish. */
    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** The dialog of the dialog fragment shown under the given tag. */
    static Dialog dialog(MainActivity activity, String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Runs a shell script in dir, for making the tests' input with Debian's tools. */
    static void sh(File dir, String script) throws Exception {
        Process process = new ProcessBuilder("sh", "-ec", script).directory(dir).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("failed: " + script);
        }
    }

    /** The names that the file list shows. */
    static List<String> rows(MainActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.main_list_view)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((File) adapter.getItem(i)).getName());
        }
        return names;
    }

    /** Lays out a dialog's list and taps the row that shows the given name. */
    static void tapRow(RecyclerView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.tv_exportdialog_filename);
            if (text == null) {
                text = row.findViewById(R.id.tv_importdialog_filename);
            }
            if (text.getText().toString().equals(name)) {
                row.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The texts of the Snackbars shown since the launch, as each is added to the screen. */
    static final List<String> snackbars = new ArrayList<>();

    private static void record(View child) {
        View text = child.findViewById(com.google.android.material.R.id.snackbar_text);
        if (text != null) {
            snackbars.add(((TextView) text).getText().toString());
        }
    }

    /** The text of the newest Snackbar, or null. */
    static String snackbar() {
        return snackbars.isEmpty() ? null : snackbars.get(snackbars.size() - 1);
    }
}

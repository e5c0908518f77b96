/*
 * Prints the state of the freshly started app instead of asserting it. main runs the single start
 * test through JUnit and exits 0 or 1 by its outcome. start launches through Host.start, then
 * prints the title, newest snackbar and toast, and whether the welcome view or the list shows. It
 * then prints one line per file row and the label of each of the five FABs.
 */
package com.obdenex.imagekitchenforandroid;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app on Robolectric as a user would (the host's part only, see Host) and prints what
 * the screen shows. It asserts nothing; run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Host.start();
        System.out.println("title:    " + activity.getTitle());
        System.out.println("snackbar: " + Host.snackbar());
        System.out.println("toast:    " + ShadowToast.getTextOfLatestToast());
        boolean welcome = activity.findViewById(R.id.welcome_layout).getVisibility() == View.VISIBLE;
        System.out.println("showing:  " + (welcome ? "welcome view" : "file list"));
        ListView list = activity.findViewById(R.id.main_list_view);
        ListAdapter adapter = list.getAdapter();
        // The adapter null check lets the loop print no rows when the list has no adapter.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Each row prints its permission, name and symlink target; the name is read through
            // the tv_exportdialog_filename id.
            System.out.println("  " + ((TextView) row.findViewById(R.id.file_permission)).getText()
                    + " " + ((TextView) row.findViewById(R.id.tv_exportdialog_filename)).getText()
                    + " " + ((TextView) row.findViewById(R.id.file_symlink)).getText());
        }
        for (int id : new int[]{R.id.menu_unpack, R.id.menu_repack, R.id.menu_export, R.id.menu_cleanup, R.id.menu_import}) {
            System.out.println("button:   " + ((FloatingActionButton) activity.findViewById(id)).getLabelText());
        }
    }
}

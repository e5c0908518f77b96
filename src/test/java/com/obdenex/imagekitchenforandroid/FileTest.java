/*
 * Drives the app's file browser end to end on Robolectric. Each test installs the app through
 * Host, seeds the working directory or external storage with real shell commands, and launches the
 * activity. It then acts as a user would and checks rows, titles, snackbars, started intents and
 * files on disk. Helpers find a row by the name it shows, then tap it or pick a context-menu item
 * for it. Every action is followed by Host.settle, so the app's background shell work and
 * snackbars finish before any assertion. Dialogs are found by the fragment tag they were shown
 * under.
 */
package com.obdenex.imagekitchenforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FileTest {
    private static final File STORAGE = Host.STORAGE;

    /** Installs the app, puts entries into its working directory, then launches it. */
    private static MainActivity launchWith(String... entries) throws Exception {
        // Install empties external storage and grants the permission; the files/data working
        // directory is made and filled before launch, so the first listing already holds the
        // entries.
        Host.install(true);
        File workDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "data");
        workDir.mkdirs();
        // Joining with && makes the commands run in order, each depending on the last: "mkdir etc"
        // must succeed before "echo x > etc/init.rc". Any failure makes Host.sh throw.
        Host.sh(workDir, String.join(" && ", entries));
        return Host.launch();
    }

    private static int position(MainActivity activity, String name) {
        // List.indexOf gives -1 for a name that the list does not show.
        return Host.rows(activity).indexOf(name);
    }

    private static void tap(MainActivity activity, String name) {
        ListView list = activity.findViewById(R.id.main_list_view);
        // With a null view, performItemClick reaches the list's item click listener for that
        // position without the row being laid out.
        list.performItemClick(null, position(activity, name), 0);
        Host.settle();
    }

    /** Chooses an item of the row's context menu, as the platform hands it to the activity. */
    private static void contextMenu(MainActivity activity, String name, int item) {
        final int position = position(activity, name);
        // The handler is called directly, so the menu item must carry an AdapterContextMenuInfo
        // with the row position, as the platform supplies when a context menu opens on a ListView.
        activity.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
        Host.settle();
    }

    private static void pressOk(MainActivity activity, String tag) {
        ((AlertDialog) Host.dialog(activity, tag)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    @Test
    public void browseShowsDetailsEntersFoldersAndGoesBack() throws Exception {
        MainActivity activity = launchWith("mkdir etc", "echo x > etc/init.rc", "ln -s etc link");
        ListView list = activity.findViewById(R.id.main_list_view);
        View row = list.getAdapter().getView(position(activity, "link"), null, list);
        // A symlink row shows its target, here etc, and the directory row shows an ls -l style
        // permission string beginning with drwx.
        assertEquals("etc", ((TextView) row.findViewById(R.id.file_symlink)).getText().toString());
        row = list.getAdapter().getView(position(activity, "etc"), null, list);
        assertTrue(((TextView) row.findViewById(R.id.file_permission)).getText().toString().startsWith("drwx"));

        tap(activity, "etc");
        assertEquals(Collections.singletonList("init.rc"), Host.rows(activity));
        // Entering a folder titles the screen with its path relative to the working directory.
        // Backing out restores the app name, and a second back at the top finishes the activity.
        assertEquals("/etc", activity.getTitle().toString());
        activity.onBackPressed();
        Host.settle();
        assertTrue(Host.rows(activity).contains("etc"));
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openHandsFilesToViewersAndEditors() throws Exception {
        MainActivity activity = launchWith("echo png > a.png", "echo png > b.png", "echo plain words > notes.txt");
        File workDir = activity.workDir;
        Uri png = FileProvider.getUriForFile(activity, activity.getString(R.string.provider_authority), new File(workDir, "a.png"));
        Uri text = FileProvider.getUriForFile(activity, activity.getString(R.string.provider_authority), new File(workDir, "notes.txt"));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "viewer";
        handler.activityInfo.name = "viewer.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, png), handler);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_EDIT).setDataAndType(text, "text/*"), handler);

        tap(activity, "a.png");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(png, started.getData());

        tap(activity, "b.png");
        // With no handler for b.png, no activity starts and a snackbar says why.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No third party application installed to handle binary file", Host.snackbar());

        tap(activity, "notes.txt");
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, started.getAction());
        assertEquals("text/*", started.getType());
    }

    @Test
    public void contextMenuRenamesAndDeletes() throws Exception {
        MainActivity activity = launchWith("echo x > old.txt", "mkdir dir", "echo y > dir/inner");
        contextMenu(activity, "old.txt", R.id.action_rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The rename field is the first child of the AlertDialog's custom view frame.
        ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText("new.txt");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertTrue(Host.rows(activity).contains("new.txt"));
        assertFalse(Host.rows(activity).contains("old.txt"));

        contextMenu(activity, "new.txt", R.id.action_delete);
        // Deleting dir removes it along with the file inside it; once the working directory is
        // empty, the welcome view shows again.
        contextMenu(activity, "dir", R.id.action_delete);
        assertEquals(0, activity.workDir.list().length);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome_layout).getVisibility());
    }

    @Test
    public void exportCopiesNewImageOrFolderIntoChosenFolder() throws Exception {
        MainActivity activity = launchWith("mkdir etc", "echo x > etc/init.rc");
        new File(STORAGE, "out").mkdir();
        Host.click(activity, R.id.menu_export);
        // OK with no folder picked and no image-new.img yet gives a snackbar naming the file and
        // copies nothing, so storage still holds only out.
        pressOk(activity, "export-new-image");
        assertTrue(Host.snackbar().contains("image-new.img"));
        assertEquals(Collections.singletonList("out"), Arrays.asList(STORAGE.list()));

        // Writing image-new.img into the working directory gives export something to copy; a
        // target row must then be tapped before OK.
        FileUtils.writeStringToFile(new File(activity.workDir, "image-new.img"), "image", StandardCharsets.UTF_8);
        Host.click(activity, R.id.menu_export);
        Host.tapRow(Host.dialog(activity, "export-new-image").findViewById(R.id.list_export), "out");
        pressOk(activity, "export-new-image");
        assertEquals("Export successfully!", Host.snackbar());
        assertTrue(new File(STORAGE, "out/image-new.img").exists());

        // Exporting a folder from the context menu copies it with its contents into the storage
        // root, which etc/init.rc shows.
        contextMenu(activity, "etc", R.id.action_export);
        pressOk(activity, "export");
        assertTrue(new File(STORAGE, "etc/init.rc").exists());

        // storage that cannot be listed shows an empty chooser
        FileUtils.deleteDirectory(STORAGE);
        Host.click(activity, R.id.menu_export);
        assertEquals(0, ((RecyclerView) Host.dialog(activity, "export-new-image").findViewById(R.id.list_export)).getAdapter().getItemCount());
    }

    @Test
    public void importCopiesTickedFiles() throws Exception {
        MainActivity activity = launchWith("mkdir etc");
        // The files go into the storage root while the app is inside etc, so the import lands in
        // the folder being browsed.
        Host.sh(STORAGE, "echo 1 > x.txt && echo 2 > y.txt && echo 3 > z.txt");
        tap(activity, "etc");
        Host.click(activity, R.id.menu_import);
        RecyclerView list = Host.dialog(activity, "import").findViewById(R.id.list_import);
        // Tapping x.txt also lays out the RecyclerView, so its rows exist as children for the loop
        // that ticks every row except z.txt.
        Host.tapRow(list, "x.txt");
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = ((TextView) list.getChildAt(i).findViewById(R.id.tv_importdialog_filename)).getText().toString();
            if (!name.equals("z.txt")) {
                ((CheckBox) list.getChildAt(i).findViewById(R.id.checkbox_importdialog)).performClick();
            }
        }
        pressOk(activity, "import");
        assertEquals("Import successfully!", Host.snackbar());
        // Rows are sorted before comparing, because the test checks which files arrived and not
        // their order.
        assertEquals(Arrays.asList("x.txt", "y.txt"), Host.rows(activity).stream().sorted().collect(java.util.stream.Collectors.toList()));

        FileUtils.deleteDirectory(STORAGE);
        Host.click(activity, R.id.menu_import);
        assertEquals(0, ((RecyclerView) Host.dialog(activity, "import").findViewById(R.id.list_import)).getAdapter().getItemCount());
    }

    @Test
    public void cleanupEmptiesWorkDir() throws Exception {
        // chattr +i makes b/c/d immutable, so cleanup reports an error. a is removed, but b stays
        // because it cannot be emptied.
        MainActivity activity = launchWith("echo x > a", "mkdir -p b/c", "echo y > b/c/d", "chattr +i b/c/d");
        Host.click(activity, R.id.menu_cleanup);
        assertEquals("clean error!", Host.snackbar());
        assertEquals(Collections.singletonList("b"), Host.rows(activity));
        // Clearing the flag lets the second cleanup empty the directory and bring back the welcome
        // view.
        Host.sh(activity.workDir, "chattr -i b/c/d");

        Host.click(activity, R.id.menu_cleanup);
        assertEquals("Cleanup successfully!", Host.snackbar());
        assertEquals(0, activity.workDir.list().length);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome_layout).getVisibility());
    }

    @Test
    public void optionsMenuDonatesAndRates() throws Exception {
        // Host.start launches with nothing seeded; the donation dialog is then found under its tag
        // "donation".
        MainActivity activity = Host.start();
        shadowOf(activity).clickMenuItem(R.id.action_donate);
        Host.settle();
        assertTrue(Host.dialog(activity, "donation").isShowing());

        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()),
                shadowOf(activity).getNextStartedActivity().getData());
    }
}

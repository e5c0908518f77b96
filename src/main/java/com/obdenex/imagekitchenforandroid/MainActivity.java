/*
 * Hosts a file browser over a private working directory and drives unpacking, sparse-to-raw
 * conversion, loop mounting, repacking, unmounting and cleanup of images. It builds shell command
 * strings, quoted with shellQuote, and hands each with a numeric id to an e.b.a.c.a subclass
 * passed to e.b.a.a.a(...).w(...). Those overrides report back by sending message codes to
 * UiHandler, which runs on the main thread, opens or dismisses its progress dialog and re-lists
 * the working directory with refreshFileList. The mounted flag is set from isMountedImage at
 * startup and flipped by setUnmountMode and setRepackMode; it decides whether the repack button
 * unmounts or repacks. initWorkspace must run first, after storage permission is held, because it
 * creates workDir and handler and copies the helper binaries that unpack, repack and conversion
 * invoke.
 */
package com.obdenex.imagekitchenforandroid;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.obdenex.imagekitchenforandroid.adapter.FileListAdapter;
import com.obdenex.imagekitchenforandroid.dialog.DonateDialog;
import com.obdenex.imagekitchenforandroid.dialog.ExportDialogFragment;
import com.obdenex.imagekitchenforandroid.dialog.ImageChooserDialogFragment;
import com.obdenex.imagekitchenforandroid.dialog.ImportDialogFragment;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Pixel padding for the error dialogs built in UiHandler, set in onCreate from 16 dp; it is
     * static so the static UiHandler can read it without an activity reference.
     */
    private static int padding;

    /**
     * Created in initWorkspace on the main thread, so messages sent from worker threads are
     * handled there; it stays null until storage permission is granted.
     */
    UiHandler handler;

    /**
     * Kept as fields because setRepackMode and setUnmountMode relabel or enable them after
     * startup.
     */
    private FloatingActionButton repackButton;
    private FloatingActionButton exportButton;
    private FloatingActionButton cleanupButton;

    /**
     * The directory named data under the app's private files directory: the browser root, the
     * unpack and repack target, and the mount point for raw images.
     */
    File workDir;

    /**
     * True while a raw image is loop-mounted on workDir. Worker threads read it in the repack
     * button and ProcessThread; setRepackMode and setUnmountMode write it.
     */
    boolean mounted = false;

    private ListView fileListView;
    private LinearLayout welcomeLayout;
    /**
     * Entries of currentDir as listed by refreshFileList. FileListAdapter holds the same list
     * object, so the list is changed in place and never replaced.
     */
    private List<File> fileList = new ArrayList<>();
    private FileListAdapter fileAdapter;
    private File currentDir;
    /**
     * Keyed by entry name: the permission string, and in fileLinks the symlink target, parsed from
     * the find output in refreshFileList. Both maps go to FileListAdapter and are cleared on every
     * refresh.
     */
    private HashMap<String, String> fileInfo = new HashMap<>();
    private HashMap<String, String> fileLinks = new HashMap<>();

    private SharedPreferences preferences;
    /**
     * App data directory into which initWorkspace copies unpackimg.sh, repackimg.sh and simg2img;
     * both scripts also receive it as their first argument.
     */
    private String dataDir;
    /**
     * Used by mountImage to chown the mounted tree so this app's uid owns the files it browses and
     * edits.
     */
    private int appUid;

    /**
     * Progress shown by initWorkspace, exportFiles and importFiles; UiHandler keeps its own
     * separate dialog for command steps.
     */
    private ProgressDialog progressDialog;

    /**
     * Wraps a failure code and text into a Message; UiHandler reads the text back under the key
     * "errorMsg" and uses a per-code default when the key is absent.
     */
    final Message createErrorMessage(int errorCode, String message) {
        Message msg = new Message();
        msg.what = errorCode;
        Bundle bundle = new Bundle();
        bundle.putString("errorMsg", message);
        msg.setData(bundle);
        return msg;
    }

    /**
     * Guards against a dialog that was never shown or is already closed, since the finish
     * callback, the exception path and the Rx observers can all call it.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Wraps a value in single quotes so the shell reads it as one literal word; each embedded
     * quote becomes '\'' (close, escaped quote, reopen), e.g. it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Writes a raw copy next to the sparse image, with ".raw" appended to its name, using the
     * simg2img copied under dataDir, then chains into mountImage on exit code 0. MSG_CONVERT_IMAGE
     * goes out first so UiHandler has a dialog open to dismiss on either outcome.
     */
    private void convertSparseImage(File sparseImage) {
        handler.sendEmptyMessage(UiHandler.MSG_CONVERT_IMAGE);
        final File rawImage;
        try {
            // The canonical path resolves links and relative parts, so dir/system.img is converted
            // to dir/system.img.raw beside the real file.
            rawImage = new File(sparseImage.getCanonicalPath() + ".raw");
        } catch (IOException e) {
            handler.sendEmptyMessage(UiHandler.MSG_CONVERT_IMAGE_FAILED);
            return;
        }
        try {
            e.b.a.c.a callback =
                    new e.b.a.c.a(102, 100000,
                            dataDir + File.separator + "simg2img " + shellQuote(sparseImage.getCanonicalPath()) + " " + shellQuote(rawImage.getCanonicalPath())) {
                        @Override
                        public void a(int id, int exitCode) {
                            // Mounting starts only after the success code is queued, so UiHandler
                            // dismisses the conversion dialog before MSG_MOUNT opens the mount
                            // dialog.
                            if (exitCode == 0) {
                                handler.sendEmptyMessage(UiHandler.MSG_CONVERT_IMAGE_SUCCEED);
                                mountImage(rawImage);
                            } else {
                                handler.sendEmptyMessage(UiHandler.MSG_CONVERT_IMAGE_FAILED);
                            }
                            super.a(id, exitCode);
                        }

                        @Override
                        public void c(int id, String line) {
                            super.c(id, line);
                        }
                    };
            e.b.a.a.a(false).w(callback);
        } catch (IOException | TimeoutException | e.b.a.b.a e) {
            handler.sendEmptyMessage(UiHandler.MSG_CONVERT_IMAGE_FAILED);
        }
    }

    /**
     * Attaches rawImage to the fixed device /dev/block/loop1, mounts it as ext4 on workDir and
     * chowns the tree to appUid. These are three commands under id 103, judged by a single
     * exitCode. ProcessThread detaches any mounted image before it processes another.
     */
    private void mountImage(File rawImage) {
        handler.sendEmptyMessage(UiHandler.MSG_MOUNT);
        try {
            e.b.a.c.a callback = new e.b.a.c.a(103,
                    "losetup /dev/block/loop1 " + shellQuote(rawImage.getCanonicalPath()),
                    "mount -t ext4 /dev/block/loop1 " + shellQuote(workDir.getCanonicalPath()),
                    "chown -R " + appUid + ":" + appUid + " " + shellQuote(workDir.getCanonicalPath())) {
                @Override
                public void a(int id, int exitCode) {
                    // On success UiHandler refreshes the list and switches to unmount mode; on
                    // failure the mode is left unchanged.
                    handler.sendEmptyMessage(exitCode == 0 ? UiHandler.MSG_MOUNT_SUCCEED : UiHandler.MSG_MOUNT_FAILED);
                    super.a(id, exitCode);
                }

                @Override
                public void c(int id, String line) {
                    super.c(id, line);
                }
            };
            e.b.a.a.a(true).w(callback);
        } catch (IOException | TimeoutException | e.b.a.b.a e) {
            handler.sendEmptyMessage(UiHandler.MSG_MOUNT_FAILED);
        }
    }

    /**
     * Dispatches on the header check: 1 unpacks, 2 converts and then mounts, and 3 mounts the file
     * directly. Anything else, including -1 for an unreadable file, only reports an unsupported
     * type. ProcessThread and UnmountCallback call it off the main thread.
     */
    final void processImage(File imgFile) {
        switch (detectImageType(imgFile)) {
            case 1:
                unpackImage(imgFile);
                break;
            case 2:
                convertSparseImage(imgFile);
                break;
            case 3:
                mountImage(imgFile);
                break;
            default:
                handler.sendEmptyMessage(UiHandler.MSG_UNSUPPORTED_IMAGE_TYPE);
                break;
        }
    }

    /**
     * Runs dataDir/unpackimg.sh with dataDir, workDir and the image as quoted arguments under id
     * 101. Lines tagged 101 are collected so the failure dialog can show the script's own log.
     */
    private void unpackImage(File imgFile) {
        handler.sendEmptyMessage(UiHandler.MSG_UNPACK);
        try {
            e.b.a.c.a callback =
                    new e.b.a.c.a(101, dataDir + File.separator + "unpackimg.sh " + shellQuote(dataDir) + " " + shellQuote(workDir.getCanonicalPath()) + " " + shellQuote(imgFile.getCanonicalPath())) {
                        StringBuilder output = new StringBuilder();

                        @Override
                        public void a(int id, int exitCode) {
                            if (exitCode == 0) {
                                handler.sendEmptyMessage(UiHandler.MSG_UNPACK_SUCCEED);
                            } else {
                                handler.sendMessage(createErrorMessage(UiHandler.MSG_UNPACK_FAILED, output.toString()));
                            }
                            super.a(id, exitCode);
                        }

                        @Override
                        public void c(int id, String line) {
                            if (id == 101) {
                                // Each received line is joined with a newline, so the error dialog
                                // keeps the script's line breaks.
                                output.append(line);
                                output.append("\n");
                            }
                            super.c(id, line);
                        }
                    };
            e.b.a.a.a(false).w(callback);
        } catch (IOException | TimeoutException | e.b.a.b.a e) {
            handler.sendMessage(createErrorMessage(UiHandler.MSG_UNPACK_FAILED, e.getLocalizedMessage()));
        }
    }

    // a mounted image fills the working directory with many entries and has no split_image folder
    private boolean isMountedImage() {
        File[] files = workDir.listFiles();
        // Example: 12 entries and no split_image folder count as mounted; 9 or fewer entries count
        // as not mounted, whatever they are.
        if (files.length <= 9) {
            return false;
        }
        File splitImageDir = new File(workDir.getAbsolutePath() + File.separator + "split_image");
        return !splitImageDir.exists();
    }

    // returns 1, 2 or 3 for a recognized image header, -1 otherwise
    private int detectImageType(File file) {
        // 1082 bytes reach the furthest check, the two bytes at offsets 1080 and 1081. A shorter
        // file leaves the unread tail zero, and no pattern equals zeros.
        final byte[] buffer = new byte[1082];
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // One read may fill less than the buffer; the checks run on whatever was read.
            in.read(buffer);
            // Checked in order and the first match wins: a file starting with the eight ASCII
            // bytes ANDROID! returns 1 and goes to unpackImage.
            if (Arrays.equals(Arrays.copyOfRange(buffer, 0, 8), new byte[]{'A', 'N', 'D', 'R', 'O', 'I', 'D', '!'})) {
                return 1;
            }
            if (Arrays.equals(Arrays.copyOfRange(buffer, 0, 4), new byte[]{(byte) 0x3A, (byte) 0xFF, (byte) 0x26, (byte) 0xED})) {
                return 2;
            }
            if (Arrays.equals(Arrays.copyOfRange(buffer, 1080, 1082), new byte[]{(byte) 0x53, (byte) 0xEF})) {
                return 3;
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return -1;
    }

    /**
     * Builds the activity once storage permission is held. It creates workDir, then handler,
     * copies the helper binaries on first run, and then inflates the layout, lists workDir and
     * wires the list and the five floating buttons.
     */
    private void initWorkspace() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        appUid = getApplicationInfo().uid;
        dataDir = getApplicationInfo().dataDir;
        workDir = new File(getFilesDir(), "data");
        // If workDir is missing and cannot be created, the activity finishes before handler or the
        // layout exist.
        if (!workDir.exists() && !workDir.mkdir()) {
            Toast.makeText(this, "Error creating working directory, please uninstall app then reinstall", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Must exist before the initialization command below, whose overrides send to it.
        handler = new UiHandler(this);
        // The copy runs until the "initialized" flag is stored. The flag is set only for id 99
        // with exit code 0, so a failed attempt is retried on the next launch.
        if (!preferences.getBoolean("initialized", false)) {
            // The helpers sit in nativeLibraryDir under lib*.so names. cp -p copies them into
            // dataDir under the names the later commands invoke and keeps their mode bits.
            final String nativeLibraryDir = getApplicationInfo().nativeLibraryDir;
            progressDialog = ProgressDialog.show(this, null, "initializing ...");
            try {
                e.b.a.c.a callback = new e.b.a.c.a(99,
                        "cp -p " + nativeLibraryDir + File.separator + "libunpackimg.so " + dataDir + File.separator + "unpackimg.sh",
                        "cp -p " + nativeLibraryDir + File.separator + "librepackimg.so " + dataDir + File.separator + "repackimg.sh",
                        "cp -p " + nativeLibraryDir + File.separator + "libsimg2img.so " + dataDir + File.separator + "simg2img") {
                    @Override
                    public void a(int id, int exitCode) {
                        if (id == 99 && exitCode == 0) {
                            preferences.edit().putBoolean("initialized", true).apply();
                            handler.sendEmptyMessage(UiHandler.MSG_INITIALIZE_SUCCEED);
                        } else {
                            handler.sendEmptyMessage(UiHandler.MSG_INITIALIZE_FAILED);
                        }
                        dismissProgress();
                        super.a(id, exitCode);
                    }

                    @Override
                    public void c(int id, String line) {
                        Log.d(TAG, "INITIALIZATION: " + line);
                        super.c(id, line);
                    }
                };
                e.b.a.a.a(false).w(callback);
            } catch (IOException | TimeoutException | e.b.a.b.a e) {
                dismissProgress();
                handler.sendEmptyMessage(UiHandler.MSG_INITIALIZE_FAILED);
            }
        }

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fileListView = findViewById(R.id.main_list_view);
        welcomeLayout = findViewById(R.id.welcome_layout);

        registerForContextMenu(fileListView);
        // Derived from the contents of workDir, so a mount left from an earlier run is recognized
        // on restart.
        mounted = isMountedImage();
        fileAdapter = new FileListAdapter(this, fileList, fileInfo, fileLinks);
        fileListView.setAdapter(fileAdapter);
        // Fills fileList and sets the title and the welcome/list visibility for the root.
        refreshFileList(workDir);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes fileList directly, which matches the adapter because both share
                // one list.
                final File itemFile = fileList.get(position);
                if (itemFile.canRead()) {
                    if (itemFile.isFile()) {
                        final Intent intent = new Intent();
                        Uri fileUri = null;
                        try {
                            // FileProvider accepts only files under paths configured for this
                            // authority; any other file throws IllegalArgumentException and is
                            // reported below instead of opened.
                            fileUri = FileProvider.getUriForFile(MainActivity.this,
                                    getResources().getString(R.string.provider_authority), itemFile);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        if (fileUri == null) {
                            Snackbar.make(findViewById(R.id.layout_coordinator),
                                    "File is outside the paths supported",
                                    Snackbar.LENGTH_SHORT).show();
                            return;
                        }
                        // The variable mime holds the file extension. Uri.encode escapes the path
                        // so names containing characters such as spaces still yield an extension,
                        // e.g. logo.png gives "png".
                        final String mime = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(itemFile.getAbsolutePath()));
                        // An empty or unlisted extension falls to the default branch, which asks
                        // the file command.
                        switch (mime) {
                            case "bmp":
                            case "jpg":
                            case "jpeg":
                            case "png":
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(fileUri);
                                List<ResolveInfo> imageHandlers = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                // The intent carries no grant flags, so read and write access to
                                // the FileProvider URI is granted to every package that resolves
                                // it before starting.
                                for (ResolveInfo info : imageHandlers) {
                                    final String packageName = info.activityInfo.packageName;
                                    grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                }
                                // With no resolver, startActivity would throw
                                // ActivityNotFoundException, so a snackbar is shown instead.
                                if (imageHandlers.size() > 0) {
                                    startActivity(intent);
                                } else {
                                    Snackbar.make(findViewById(R.id.layout_coordinator),
                                            "No third party application installed to handle binary file",
                                            Snackbar.LENGTH_SHORT).show();
                                }
                                break;
                            case "apk":
                                intent.setAction(Intent.ACTION_VIEW);
                                // Package archives get the installer MIME type so that installer
                                // activities resolve.
                                intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                                List<ResolveInfo> installers = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                for (ResolveInfo info : installers) {
                                    final String packageName = info.activityInfo.packageName;
                                    grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                }
                                if (installers.size() > 0) {
                                    startActivity(intent);
                                } else {
                                    Snackbar.make(findViewById(R.id.layout_coordinator),
                                            "No third party application installed to handle binary file",
                                            Snackbar.LENGTH_SHORT).show();
                                }
                                break;
                            default:
                                // Copied to a final local so the anonymous callback can capture
                                // it.
                                final Uri finalFileUri = fileUri;
                                try {
                                    // the output of the file command decides which editor type is offered
                                    e.b.a.c.a callback = new e.b.a.c.a(107, "file " + shellQuote(itemFile.getCanonicalPath())) {
                                        @Override
                                        public void a(int id, int exitCode) {
                                            // Queries handlers against the intent as c last left
                                            // it; handlers get the same grants as in the branches
                                            // above.
                                            super.a(id, exitCode);
                                            List<ResolveInfo> fileHandlers = null;
                                            // From M on, MATCH_ALL also returns activities that
                                            // lack the DEFAULT category; earlier releases use
                                            // MATCH_DEFAULT_ONLY.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                fileHandlers = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
                                            } else {
                                                fileHandlers = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                            }
                                            for (ResolveInfo info : fileHandlers) {
                                                final String packageName = info.activityInfo.packageName;
                                                grantUriPermission(packageName,
                                                        finalFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                            }
                                            if (fileHandlers.size() > 0) {
                                                startActivity(intent);
                                            } else {
                                                Snackbar.make(findViewById(R.id.layout_coordinator),
                                                        "No application installed can handle this binary file",
                                                        Snackbar.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void c(int id, String line) {
                                            super.c(id, line);
                                            if (line.toLowerCase().contains("text")) {
                                                intent.setAction(Intent.ACTION_EDIT);
                                                intent.setDataAndType(finalFileUri, "text/*");
                                            } else if (line.toLowerCase().contains("executable")) {
                                                intent.setAction(Intent.ACTION_EDIT);
                                                intent.setDataAndType(finalFileUri, "application/octet-stream");
                                            } else {
                                                intent.setAction(Intent.ACTION_EDIT);
                                                intent.setDataAndType(finalFileUri, "*/*");
                                            }
                                        }
                                    };
                                    e.b.a.a.a(false).w(callback);
                                } catch (IOException | TimeoutException | e.b.a.b.a e) {
                                    e.printStackTrace();
                                    intent.setAction(Intent.ACTION_EDIT);
                                    intent.setDataAndType(fileUri, "*/*");
                                    List<ResolveInfo> fileHandlers = null;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        fileHandlers = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
                                    } else {
                                        fileHandlers = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                    }
                                    for (ResolveInfo info : fileHandlers) {
                                        final String packageName = info.activityInfo.packageName;
                                        grantUriPermission(packageName,
                                                fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    }
                                    if (fileHandlers.size() > 0) {
                                        startActivity(intent);
                                    } else {
                                        Snackbar.make(findViewById(R.id.layout_coordinator),
                                                "No application installed can handle this binary file",
                                                Snackbar.LENGTH_SHORT).show();
                                    }
                                }
                                break;
                        }
                    } else {
                        // Directories are browsed in place: the list is reloaded with itemFile as
                        // currentDir.
                        refreshFileList(itemFile);
                    }
                } else {
                    Snackbar.make(findViewById(R.id.layout_coordinator), "Permission denied", Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        // unpackButton and importButton stay local because nothing changes them after setup.
        final FloatingActionButton unpackButton = findViewById(R.id.menu_unpack);
        repackButton = findViewById(R.id.menu_repack);
        exportButton = findViewById(R.id.menu_export);
        cleanupButton = findViewById(R.id.menu_cleanup);
        final FloatingActionButton importButton = findViewById(R.id.menu_import);

        // Labels and enabled states follow mounted; unmount mode disables export and cleanup.
        if (mounted) {
            setUnmountMode();
        } else {
            setRepackMode();
        }

        unpackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageChooserDialogFragment dialogFragment = ImageChooserDialogFragment.newInstance();
                dialogFragment.show(getSupportFragmentManager(), "unpack");
            }
        });
        repackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on its own thread, off the main thread; mounted is read when the thread
                // runs, not when the button was labelled.
                new Thread() {
                    public void run() {
                        if (mounted) { // a mounted image is unmounted instead of repacked
                            handler.sendEmptyMessage(UiHandler.MSG_UNMOUNT);
                            try {
                                // detach the loop device and unmount the working directory
                                e.b.a.c.a callback =
                                        new e.b.a.c.a(100, "losetup -d /dev/block/loop1",
                                                "umount " + shellQuote(workDir.getCanonicalPath())) {
                                            // Collects lines tagged 100 for the failure message;
                                            // they are appended without separators.
                                            StringBuilder output = new StringBuilder();
                                            @Override
                                            public void a(int id, int exitCode) {
                                                if (exitCode == 0) {
                                                    handler.sendEmptyMessage(UiHandler.MSG_UNMOUNT_SUCCEED);
                                                } else {
                                                    handler.sendMessage(createErrorMessage(UiHandler.MSG_UNMOUNT_FAILED, output.toString()));
                                                }
                                                super.a(id, exitCode);
                                            }

                                            @Override
                                            public void c(int id, String line) {
                                                if (id == 100) {
                                                    output.append(line);
                                                }
                                                super.c(id, line);
                                            }
                                        };
                                e.b.a.a.a(true).w(callback);
                            } catch (IOException | TimeoutException | e.b.a.b.a e) {
                                handler.sendMessage(createErrorMessage(UiHandler.MSG_UNMOUNT_FAILED, e.getLocalizedMessage()));
                            }
                        } else { //repack operation
                            handler.sendEmptyMessage(UiHandler.MSG_REPACK);
                            try {
                                // Runs dataDir/repackimg.sh with dataDir and workDir under id 104.
                                // The failure text is the lines tagged 104, joined without
                                // separators.
                                e.b.a.c.a callback =
                                        new e.b.a.c.a(104, dataDir + File.separator + "repackimg.sh " + shellQuote(dataDir) + " " + shellQuote(workDir.getCanonicalPath())) {
                                            StringBuilder output = new StringBuilder();
                                            @Override
                                            public void a(int id, int exitCode) {
                                                if (exitCode == 0) {
                                                    handler.sendEmptyMessage(UiHandler.MSG_REPACK_SUCCEED);
                                                } else {
                                                    handler.sendMessage(createErrorMessage(UiHandler.MSG_REPACK_FAILED, output.toString()));
                                                }
                                                super.a(id, exitCode);
                                            }

                                            @Override
                                            public void c(int id, String line) {
                                                if (id == 104) {
                                                    output.append(line);
                                                }
                                                super.c(id, line);
                                            }
                                        };
                                e.b.a.a.a(false).w(callback);
                            } catch (IOException | TimeoutException | e.b.a.b.a e) {
                                handler.sendMessage(createErrorMessage(UiHandler.MSG_REPACK_FAILED, e.getLocalizedMessage()));
                            }
                        }
                    }
                }.start();
            }
        });
        cleanupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike repack, cleanup starts its command directly from the click handler on the
                // main thread.
                handler.sendEmptyMessage(UiHandler.MSG_CLEANUP);
                try {
                    e.b.a.c.a callback =
                            new e.b.a.c.a(106, "rm -rf " + shellQuote(workDir.getCanonicalPath()) + "/*") {
                                @Override
                                public void a(int id, int exitCode) {
                                    handler.sendEmptyMessage(exitCode == 0 ? UiHandler.MSG_CLEANUP_SUCCEED : UiHandler.MSG_CLEANUP_FAILED);
                                    super.a(id, exitCode);
                                }

                                @Override
                                public void d(int id, String line) {
                                    handler.sendMessage(createErrorMessage(UiHandler.MSG_CLEANUP_FAILED, line));
                                    super.d(id, line);
                                }
                            };
                    e.b.a.a.a(false).w(callback);
                } catch (TimeoutException | e.b.a.b.a | IOException e) {
                    e.printStackTrace();
                    handler.sendMessage(createErrorMessage(UiHandler.MSG_CLEANUP_FAILED, e.getLocalizedMessage()));
                }

            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment fragment = null;
                try {
                    // The export source is image-new.img inside workDir.
                    fragment = ExportDialogFragment.newInstance(workDir.getCanonicalPath() + File.separator + "image-new.img");
                } catch (IOException e) {
                    showMessage(e.getMessage());
                    return;
                }
                fragment.show(getSupportFragmentManager(), "export-new-image");
            }
        });

        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment fragment = null;
                try {
                    // Imports target the directory currently shown.
                    fragment = ImportDialogFragment.newInstance(currentDir.getCanonicalPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                fragment.show(getSupportFragmentManager(), "import");
            }
        });
    }

    private void showMessage(String message) {
        Snackbar.make(findViewById(R.id.layout_coordinator), message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Both import outcomes reload currentDir, so files copied before a failure still appear.
     */
    private void showImportFailure(String errorMessage) {
        Snackbar.make(findViewById(R.id.layout_coordinator), errorMessage, Snackbar.LENGTH_SHORT).show();
        refreshFileList(currentDir);
    }

    private void showImportSuccess() {
        Snackbar.make(findViewById(R.id.layout_coordinator), "Import successfully!", Snackbar.LENGTH_SHORT).show();
        refreshFileList(currentDir);
    }

    /**
     * Sets currentDir, rebuilds fileList from listFiles straight away, clears the info maps and
     * runs find under id 105 to refill them. The title, the adapter notification and the
     * welcome/list visibility follow once that command exits with 0.
     */
    private void refreshFileList(File file) {
        currentDir = file;
        fileList.clear();
        // listFiles supplies the entries the adapter shows; the find output only annotates them by
        // name.
        Collections.addAll(fileList, currentDir.listFiles());
        fileInfo.clear();
        fileLinks.clear();
        try {
            // -printf '%M %f %l' prints the permission string, the name and the symlink target,
            // which is empty for a non-link; -mindepth 1 -maxdepth 1 limit the output to direct
            // children.
            final e.b.a.c.a callback =
                    new e.b.a.c.a(105, false, "find " + shellQuote(currentDir.getCanonicalPath()) + " -mindepth 1 -maxdepth 1 -printf '%M %f %l\\n'") {
                        @Override
                        public void a(int id, int exitCode) {
                            if (id == 105 && exitCode == 0) {
                                // Posted to handler so the title and view changes run on the main
                                // thread.
                                handler.post(() -> {
                                    try {
                                        if (currentDir.getCanonicalPath().equals(workDir.getCanonicalPath())) {
                                            setTitle(getString(R.string.app_name));
                                        } else {
                                            // Below the root the title is the path relative to
                                            // workDir: files/data/system/app shows as /system/app.
                                            setTitle(currentDir.getCanonicalPath()
                                                    .replace(getFilesDir().getCanonicalPath() + "/data", ""));
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        setTitle(getString(R.string.app_name));
                                    }
                                    fileAdapter.notifyDataSetChanged();
                                    try {
                                        if (currentDir.getCanonicalPath().equals(workDir.getCanonicalPath())) {
                                            // The welcome layout replaces the list only at the
                                            // root; an empty subdirectory still shows the empty
                                            // list.
                                            if (fileList.size() == 0) {
                                                welcomeLayout.setVisibility(View.VISIBLE);
                                                fileListView.setVisibility(View.GONE);
                                            } else {
                                                welcomeLayout.setVisibility(View.GONE);
                                                fileListView.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                            super.a(id, exitCode);
                        }

                        @Override
                        public void c(int id, String line) {
                            // String.split drops trailing empty strings, so "-rw-r--r-- a.txt "
                            // gives two parts and records only the permissions, while "lrwxrwxrwx
                            // lib target" gives three and also records the link target.
                            final String[] info = line.split(" ");
                            // the maps are read by the list on the main thread, so they are filled there
                            handler.post(() -> {
                                if (info.length == 2) {
                                    fileInfo.put(info[1], info[0]);
                                } else if (info.length == 3) {
                                    fileInfo.put(info[1], info[0]);
                                    fileLinks.put(info[1], info[2]);
                                }
                            });
                            super.c(id, line);
                        }
                    };
            e.b.a.a.a(false).w(callback);
        } catch (IOException | TimeoutException | e.b.a.b.a e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes views, so it runs on the main thread; UiHandler calls it after a successful unmount.
     */
    private void setRepackMode() {
        repackButton.setLabelText("Repack");
        exportButton.setEnabled(true);
        cleanupButton.setEnabled(true);
        mounted = false;
    }

    /**
     * Called after a successful mount and at startup when isMountedImage returns true; export and
     * cleanup stay disabled until an unmount.
     */
    private void setUnmountMode() {
        repackButton.setLabelText("Unmount");
        exportButton.setEnabled(false);
        cleanupButton.setEnabled(false);
        mounted = true;
    }

    /**
     * Copies source into the target directory on the io scheduler and reports on the main thread.
     * A directory lands as a subdirectory of the same name, and the progress dialog is dismissed
     * on completion and on error.
     */
    public void exportFiles(File source, File target) {
        progressDialog = ProgressDialog.show(this, null, "Exporting ...");
        Observable.create(new ObservableOnSubscribe<File>() {
            @Override
            public void subscribe(ObservableEmitter<File> emitter) throws IOException {
                if (source.isDirectory()) {
                    FileUtils.copyDirectoryToDirectory(source, target);
                    emitter.onNext(source);
                } else {
                    FileUtils.copyFileToDirectory(source, target);
                    emitter.onNext(source);
                }

                if (source.isDirectory()) {
                    FileUtils.copyDirectoryToDirectory(source, target);
                    emitter.onNext(source);
                } else {
                    FileUtils.copyFileToDirectory(source, target);
                    emitter.onNext(source);
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<File>() {

            // Reached only when no IOException was thrown; any exception goes to onError instead.
            @Override
            public void onComplete() {
                dismissProgress();
                showExportSuccess();
            }

            @Override
            public void onError(Throwable e) {
                dismissProgress();
                showMessage(e.getLocalizedMessage());
            }

            @Override
            public void onNext(File file) {

            }

            @Override
            public void onSubscribe(Disposable d) {

            }
        });
    }

    /**
     * Copies each file or directory into target in list order. The first IOException stops the
     * loop, leaves earlier copies in place and reaches onError.
     */
    public void importFiles(File target, List<File> files) {
        progressDialog = ProgressDialog.show(this, null, "Importing ...");
        Observable.create(new ObservableOnSubscribe<File>() {
            @Override
            public void subscribe(ObservableEmitter<File> emitter) throws IOException {
                for (File source : files) {
                    if (source.isDirectory()) {
                        FileUtils.copyDirectoryToDirectory(source, target);
                        emitter.onNext(source);
                    } else {
                        FileUtils.copyFileToDirectory(source, target);
                        emitter.onNext(source);
                    }
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<File>() {

            @Override
            public void onComplete() {
                dismissProgress();
                showImportSuccess();
            }

            @Override
            public void onError(Throwable e) {
                dismissProgress();
                showImportFailure(e.getLocalizedMessage());
            }

            @Override
            public void onNext(File file) {

            }

            @Override
            public void onSubscribe(Disposable d) {

            }
        });
    }

    /**
     * Walks up one directory per press until the canonical path equals workDir, then finishes.
     * Comparing canonical paths lets a linked or relative form still match the root.
     */
    @Override
    public void onBackPressed() {
        try {
            if (currentDir.getCanonicalPath().equals(workDir.getCanonicalPath())) {
                finish();
            } else {
                refreshFileList(currentDir.getParentFile());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // info.position indexes fileList, the list the adapter shows.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.action_rename:
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final EditText input = new EditText(this);
                builder.setTitle("Enter new name");
                builder.setView(input);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final File file = fileList.get(info.position);
                        String oldName = file.getName();
                        String oldPath = file.getAbsolutePath();
                        final String newName = input.getText().toString();
                        final String newPath = oldPath.substring(0, oldPath.length() - oldName.length()) + newName;
                        File newFile = new File(newPath);
                        try {
                            // If the target already exists or the move fails, the error is shown
                            // as a toast and nothing is refreshed.
                            FileUtils.moveFile(file, newFile);
                            refreshFileList(currentDir);
                            dialog.dismiss();
                        } catch (IOException e) {
                            Toast.makeText(MainActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                return true;
            case R.id.action_delete:
                File deleteTarget = fileList.get(info.position);
                boolean isDir = deleteTarget.isDirectory();
                try {
                    if (isDir) {
                        // The entry is removed from fileList in place instead of re-listing; the
                        // info maps keep their old entries until the next refresh.
                        FileUtils.deleteDirectory(deleteTarget);
                        Snackbar.make(findViewById(R.id.layout_coordinator), "Delete directory successfully!", Snackbar.LENGTH_SHORT).show();
                        fileList.remove(info.position);
                        fileAdapter.notifyDataSetChanged();
                        if (fileList.size() == 0) {
                            fileListView.setVisibility(View.GONE);
                            welcomeLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        FileUtils.forceDelete(deleteTarget);
                        Snackbar.make(findViewById(R.id.layout_coordinator), "Delete file successfully!", Snackbar.LENGTH_SHORT).show();
                        fileList.remove(info.position);
                        fileAdapter.notifyDataSetChanged();
                        if (fileList.size() == 0) {
                            fileListView.setVisibility(View.GONE);
                            welcomeLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Snackbar.make(findViewById(R.id.layout_coordinator), "Delete failed!", Snackbar.LENGTH_SHORT).show();
                }
                return true;
            case R.id.action_export:
                // Exports the single long-pressed entry by its absolute path.
                ExportDialogFragment.newInstance(fileList.get(info.position).getAbsolutePath()).show(getSupportFragmentManager(), "export");
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initWorkspace runs here only if write permission is already held; otherwise
        // onRequestPermissionsResult calls it once request code 1 is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            initWorkspace();
        }
        // Converts 16 dp to pixels, e.g. density 2.625 gives 42.
        padding = (int) (getResources().getDisplayMetrics().density * 16);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = this.getMenuInflater();
        // Items of this menu are handled in onContextItemSelected.
        inflater.inflate(R.menu.menu_context_main, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_donate:
                new DonateDialog().show(getSupportFragmentManager(), "donation");
                break;
            case R.id.action_rate:
                // Tries the store app first; if no activity handles the market scheme, the Play
                // Store web page is opened.
                Uri uri = Uri.parse("market://details?id=" + MainActivity.this.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                            + MainActivity.this.getPackageName())));
                }
        }
        // Every path returns true, including items not matched above.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults, as on a cancelled request, counts as denied and closes
                // the activity.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initWorkspace();
                } else {
                    Toast.makeText(this, "Storage permission is required to access local storage on this device",
                            Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            }
        }
    }

    public void showExportSuccess() {
        Snackbar.make(findViewById(R.id.layout_coordinator), "Export successfully!", Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Entry point for processing a chosen image: ProcessThread does detection, unmounting and the
     * commands off the caller's thread.
     */
    public void processImageAsync(File imgFile) {
        new ProcessThread(this, imgFile).start();
    }

    /**
     * Main-thread receiver for the codes sent by the command overrides. A plain code opens the
     * dialog for a step and its matching SUCCEED or FAILED code dismisses it, so each start code
     * must be sent before its result code.
     */
    static class UiHandler extends Handler {
        /**
         * Each value is distinct; handleMessage compares them only for equality.
         */
        static final int MSG_UNSUPPORTED_IMAGE_TYPE =             23;
        static final int MSG_CONVERT_IMAGE =                      19; // convert sparse image to raw image
        static final int MSG_CONVERT_IMAGE_FAILED =               24;
        static final int MSG_CONVERT_IMAGE_SUCCEED =              25;
        static final int MSG_MOUNT =                              20; //mount raw image
        static final int MSG_MOUNT_FAILED =                       15;
        static final int MSG_MOUNT_SUCCEED =                      14;
        static final int MSG_UNPACK =                             17; //unpackimg.sh
        static final int MSG_UNPACK_FAILED =                      4;
        static final int MSG_UNPACK_SUCCEED =                     1;
        static final int MSG_UNMOUNT =                            21;
        static final int MSG_UNMOUNT_FAILED =                     13;
        static final int MSG_UNMOUNT_SUCCEED =                    16;
        static final int MSG_REPACK =                             18;
        static final int MSG_REPACK_FAILED =                      5;
        static final int MSG_REPACK_SUCCEED =                     2;
        static final int MSG_CLEANUP =                            22;
        static final int MSG_CLEANUP_SUCCEED =                    3;
        static final int MSG_CLEANUP_FAILED =                     6;
        static final int MSG_INITIALIZE_SUCCEED =                 26;
        static final int MSG_INITIALIZE_FAILED =                  27;

        /**
         * Weak, so queued messages do not keep a finished activity alive; handleMessage ignores
         * them once it is gone.
         */
        private WeakReference<MainActivity> activityRef;
        /**
         * Reassigned by each start code; result codes dismiss whichever dialog was opened last.
         */
        private ProgressDialog dialog;

        public UiHandler(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Snackbar snackbar;
            final MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_INITIALIZE_SUCCEED:
                    snackbar = Snackbar.make(activity.findViewById(R.id.layout_coordinator), "Initialize successfully!", Snackbar.LENGTH_SHORT);
                    snackbar.show();
                    break;
                case MSG_INITIALIZE_FAILED:
                    // The "initialized" flag stays unset, so the copy is retried on the next
                    // launch.
                    Toast.makeText(activity, "Initialization failed, please uninstall or clear app data!", Toast.LENGTH_LONG).show();
                    activity.finish();
                    break;
                case MSG_UNSUPPORTED_IMAGE_TYPE:
                    snackbar = Snackbar.make(activity.findViewById(R.id.layout_coordinator), "Unsupported image type!", Snackbar.LENGTH_SHORT);
                    snackbar.show();
                    break;
                case MSG_CONVERT_IMAGE:
                    dialog = ProgressDialog.show(activity, null, "Converting sparse image ...");
                    break;
                case MSG_CONVERT_IMAGE_FAILED:
                    dialog.dismiss();
                    snackbar = Snackbar.make(activity.findViewById(R.id.layout_coordinator), "Convert failed!", Snackbar.LENGTH_SHORT);
                    snackbar.show();
                    break;
                // No refresh here; mountImage follows at once with its own MSG_MOUNT.
                case MSG_CONVERT_IMAGE_SUCCEED:
                    dialog.dismiss();
                    snackbar = Snackbar.make(activity.findViewById(R.id.layout_coordinator), "Convert successfully!", Snackbar.LENGTH_SHORT);
                    snackbar.show();
                    break;
                case MSG_MOUNT:
                    dialog = ProgressDialog.show(activity, null, "Mounting system image ...");
                    break;
                case MSG_MOUNT_FAILED:
                    activity.refreshFileList(activity.workDir);
                    dialog.dismiss();
                    snackbar = Snackbar.make(activity.findViewById(R.id.layout_coordinator), "Mount failed!", Snackbar.LENGTH_SHORT);
                    snackbar.show();
                    break;
                case MSG_MOUNT_SUCCEED:
                    activity.refreshFileList(activity.workDir);
                    // Relabels the repack button as Unmount and disables export and cleanup.
                    activity.setUnmountMode();
                    dialog.dismiss();
                    snackbar = Snackbar.make(activity.findViewById(R.id.layout_coordinator), "Mount successfully!", Snackbar.LENGTH_SHORT);
                    snackbar.show();
                    break;
                case MSG_UNMOUNT:
                    dialog = ProgressDialog.show(activity, null, "Unmounting system image ...");
                    break;
                case MSG_UNMOUNT_FAILED:
                    dialog.dismiss();
                    // Shows the collected command output or exception text passed through
                    // createErrorMessage.
                    snackbar = Snackbar.make(activity.findViewById(R.id.layout_coordinator), "Unmount error: " + msg.getData().get("errorMsg"), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                    break;
                case MSG_UNMOUNT_SUCCEED:
                    activity.refreshFileList(activity.workDir);
                    activity.setRepackMode();
                    dialog.dismiss();
                    snackbar = Snackbar.make(activity.findViewById(R.id.layout_coordinator), "Unmount successfully!", Snackbar.LENGTH_SHORT);
                    snackbar.show();
                    break;
                case MSG_UNPACK:
                    dialog = ProgressDialog.show(activity, null, "Unpacking ... ");
                    break;
                case MSG_UNPACK_FAILED:
                    activity.refreshFileList(activity.workDir);
                    dialog.dismiss();
                    // "unpack error!" appears only when the message carries no errorMsg entry.
                    String errorMsg = msg.getData().getString("errorMsg", "unpack error!");
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    TextView textView = new TextView(activity);
                    textView.setText(errorMsg);
                    // Uses the dp-based padding computed in onCreate.
                    textView.setPadding(padding, padding, padding, padding);
                    builder.setView(textView);
                    builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                    break;
                case MSG_UNPACK_SUCCEED:
                    activity.refreshFileList(activity.workDir);
                    dialog.dismiss();
                    snackbar = Snackbar.make(activity.findViewById(R.id.layout_coordinator), "Unpack successfully!", Snackbar.LENGTH_SHORT);
                    snackbar.show();
                    break;
                case MSG_REPACK:
                    dialog = ProgressDialog.show(activity, null, "Repacking ...");
                    break;
                case MSG_REPACK_FAILED:
                    activity.refreshFileList(activity.workDir);
                    dialog.dismiss();
                    String errorMessage = msg.getData().getString("errorMsg", "repack error!");
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
                    TextView textView2 = new TextView(activity);
                    textView2.setText(errorMessage);
                    textView2.setPadding(padding, padding, padding, padding);
                    builder2.setView(textView2);
                    builder2.setPositiveButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder2.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder2.create().show();
                    break;
                case MSG_REPACK_SUCCEED:
                    activity.refreshFileList(activity.workDir);
                    dialog.dismiss();
                    snackbar = Snackbar.make(activity.findViewById(R.id.layout_coordinator), "Repack successfully!", Snackbar.LENGTH_SHORT);
                    snackbar.show();
                    break;
                case MSG_CLEANUP:
                    dialog = ProgressDialog.show(activity, null, "Cleaning up ...");
                    break;
                case MSG_CLEANUP_FAILED:
                    activity.refreshFileList(activity.workDir);
                    dialog.dismiss();
                    snackbar = Snackbar.make(activity.findViewById(R.id.layout_coordinator), msg.getData().getString("errorMsg", "clean error!"), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                    break;
                case MSG_CLEANUP_SUCCEED:
                    activity.refreshFileList(activity.workDir);
                    // The welcome layout is shown at once rather than waiting for the find command
                    // that refreshFileList starts.
                    activity.welcomeLayout.setVisibility(View.VISIBLE);
                    activity.fileListView.setVisibility(View.GONE);
                    dialog.dismiss();
                    snackbar = Snackbar.make(activity.findViewById(R.id.layout_coordinator), "Cleanup successfully!", Snackbar.LENGTH_SHORT);
                    snackbar.show();
                    break;
                default:
                    break;
            }
        }
    }
}

/*
 * Runs the app's image pipeline against real images built by host tools: a boot image made with
 * abootimg from a gzipped cpio ramdisk, ext4 images from mkfs.ext4 (one turned sparse by
 * img2simg), random bytes, and a file holding only the boot magic before random data. Each test
 * installs the app, builds its files in external storage, launches, then triggers unpack, mount,
 * repack or unmount. It checks snackbars, the file list, FAB labels and the files the app writes.
 */
package com.obdenex.imagekitchenforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {
    private static final File STORAGE = Host.STORAGE;

    private static void makeExt4(String name, String... files) throws Exception {
        // Removing fs first keeps files left by an earlier call out of the image. Each named file
        // holds its own name, and the folder becomes a 4M ext4 image and is then deleted.
        Host.sh(STORAGE, "rm -rf fs && mkdir fs && cd fs && for f in " + String.join(" ", files)
                + "; do echo $f > $f; done && cd .. && mkfs.ext4 -q -d fs " + name + " 4M && rm -rf fs");
    }

    @Test
    public void bootImageUnpacksAndRepacks() throws Exception {
        Host.install(true);
        // The cpio paths are relative to rd (find's %P), so init.rc and sbin sit at the top of the
        // ramdisk and come out at the top of the working directory.
        Host.sh(STORAGE, "mkdir -p rd/sbin && echo hello > rd/init.rc && echo x > rd/sbin/adbd && head -c 4096 /dev/urandom > kernel"
                + " && (cd rd && find . -mindepth 1 -printf '%P\\n' | cpio -o -H newc --quiet | gzip) > rd.gz"
                + " && abootimg --create boot.img -k kernel -r rd.gz >/dev/null && rm -rf rd rd.gz kernel");
        MainActivity activity = Host.launch();
        Host.click(activity, R.id.menu_unpack);
        Host.tapRow(Host.dialog(activity, "unpack").findViewById(R.id.list_export), "boot.img");
        Host.settle();
        assertEquals("Unpack successfully!", Host.snackbar());
        assertTrue(Host.rows(activity).containsAll(Arrays.asList("init.rc", "sbin", "split_image")));

        FileUtils.writeStringToFile(new File(activity.workDir, "init.rc"), "edited\n", StandardCharsets.UTF_8);
        Host.click(activity, R.id.menu_repack);
        assertEquals("Repack successfully!", Host.snackbar());
        File check = new File(STORAGE, "check");
        check.mkdir();
        // The repacked image is split with abootimg and its ramdisk unpacked into check, proving
        // the edit to init.rc reached the new image.
        Host.sh(check, "abootimg -x " + activity.workDir + "/image-new.img >/dev/null && gzip -dc initrd.img | cpio -id --quiet");
        assertEquals("edited\n", FileUtils.readFileToString(new File(check, "init.rc"), StandardCharsets.UTF_8));
    }

    @Test
    public void sparseImageMountsThenRawImageReplacesItThenUnmounts() throws Exception {
        Host.install(true);
        makeExt4("a.img", "a1", "a2");
        Host.sh(STORAGE, "img2simg a.img sparse.img && rm a.img");
        makeExt4("b.img", "b1");
        MainActivity activity = Host.launch();
        // Calling processImageAsync directly skips the chooser. A sparse image is converted first,
        // so a Convert snackbar comes before the final Mount one.
        activity.processImageAsync(new File(STORAGE, "sparse.img"));
        Host.settle();
        assertTrue(Host.snackbars.contains("Convert successfully!"));
        assertEquals("Mount successfully!", Host.snackbar());
        assertTrue(Host.rows(activity).containsAll(Arrays.asList("a1", "a2", "lost+found")));
        FloatingActionButton repack = activity.findViewById(R.id.menu_repack);
        // While an image is mounted, the repack FAB reads Unmount and export and cleanup are
        // disabled.
        assertEquals("Unmount", repack.getLabelText());
        assertFalse(activity.findViewById(R.id.menu_export).isEnabled());
        assertFalse(activity.findViewById(R.id.menu_cleanup).isEnabled());

        // Mounting b.img while a.img is mounted replaces the listing: b1 shows and a1 is gone.
        activity.processImageAsync(new File(STORAGE, "b.img"));
        Host.settle();
        assertEquals("Mount successfully!", Host.snackbar());
        assertTrue(Host.rows(activity).contains("b1"));
        assertFalse(Host.rows(activity).contains("a1"));

        Host.click(activity, R.id.menu_repack);
        assertEquals("Unmount successfully!", Host.snackbar());
        // Unmounting leaves the working directory empty and turns the FAB back into Repack.
        assertEquals(0, activity.workDir.list().length);
        assertEquals("Repack", repack.getLabelText());
    }

    @Test
    public void unknownAndBrokenImagesAreRefused() throws Exception {
        Host.install(true);
        // random.img has no header the app recognizes; broken.img starts with ANDROID! but holds
        // random data after it, so it is treated as a boot image that fails to unpack.
        Host.sh(STORAGE, "head -c 4096 /dev/urandom > random.img && (printf 'ANDROID!'; head -c 4096 /dev/urandom) > broken.img");
        MainActivity activity = Host.launch();
        activity.processImageAsync(new File(STORAGE, "random.img"));
        Host.settle();
        assertEquals("Unsupported image type!", Host.snackbar());
        // A refused image leaves nothing in the working directory.
        assertEquals(0, activity.workDir.list().length);

        activity.processImageAsync(new File(STORAGE, "broken.img"));
        Host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        // The unpack error appears as the message view, the first child of the dialog's custom
        // frame.
        assertTrue(((TextView) custom.getChildAt(0)).getText().toString().contains("not a valid Android Boot Image"));

        // storage that cannot be listed shows an empty chooser
        FileUtils.deleteDirectory(STORAGE);
        Host.click(activity, R.id.menu_unpack);
        assertEquals(0, ((RecyclerView) Host.dialog(activity, "unpack").findViewById(R.id.list_export)).getAdapter().getItemCount());
    }
}

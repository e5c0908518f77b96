/*
 * Processes an image off the main thread. If MainActivity reports an image as mounted, it first
 * detaches and unmounts it through UnmountCallback, which continues with processImage on success;
 * otherwise it calls processImage directly.
 */
package com.obdenex.imagekitchenforandroid;

import e.b.a.a;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

class ProcessThread extends Thread {
    final MainActivity activity;
    final File file;

    ProcessThread(MainActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    /**
     * Same quoting as in MainActivity: a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @Override
    public void run() {
        if (activity.mounted) { //if imageFile is already mounted, unmount it first
            activity.handler.sendEmptyMessage(MainActivity.UiHandler.MSG_UNMOUNT);
            try {
                final UnmountCallback callback =
                        new UnmountCallback(this, 100,
                                "losetup -d /dev/block/loop1",
                                "umount " + shellQuote(activity.workDir.getCanonicalPath()));
                // Any further processing now depends on UnmountCallback seeing exit code 0.
                a.a(true).w(callback);
            } catch (IOException | TimeoutException | e.b.a.b.a e) {
                activity.handler.sendMessage(activity.createErrorMessage(MainActivity.UiHandler.MSG_UNMOUNT_FAILED, e.getLocalizedMessage()));
            }
        } else {
            activity.processImage(file);
        }
    }
}

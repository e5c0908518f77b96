/*
 * Continues a deferred image job after the unmount command under id 100. Exit code 0 reports
 * success to the UI and then runs processImage on the stored file; any other code reports failure
 * and drops the job.
 */
package com.obdenex.imagekitchenforandroid;

import e.b.a.c.a;

class UnmountCallback extends a {
    final ProcessThread processThread;

    UnmountCallback(ProcessThread processThread, int id, String... command) {
        super(id, command);
        this.processThread = processThread;
    }

    @Override
    public void a(int id, int exitCode) {
        if (exitCode == 0) {
            processThread.activity.handler.sendEmptyMessage(MainActivity.UiHandler.MSG_UNMOUNT_SUCCEED);
            processThread.activity.processImage(processThread.file);
        } else {
            processThread.activity.handler.sendEmptyMessage(MainActivity.UiHandler.MSG_UNMOUNT_FAILED);
        }
        super.a(id, exitCode);
    }

    @Override
    public void c(int id, String line) {
        super.c(id, line);
    }
}

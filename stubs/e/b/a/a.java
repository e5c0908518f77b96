/*
 * Stand-in for the device's root-shell library (served by no registry), under the short names
 * that the app calls: a shell that runs each command on a worker thread through this machine's
 * sh, whose user stands in for the device's root.
 */
package e.b.a;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class a {
    private static final a shell = new a();

    /** The shell, as root or not; this machine's user stands in for root, so it is never denied. */
    public static a a(boolean root) throws IOException, TimeoutException, e.b.a.b.a {
        return shell;
    }

    /** Runs the command's lines, then calls it back with its output and exit code. */
    public e.b.a.c.a w(final e.b.a.c.a command) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                command.run();
            }
        });
        worker.setDaemon(true);
        worker.start();
        return command;
    }
}

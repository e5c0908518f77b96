/*
 * Stand-in for the root-shell library's command (see e.b.a.a): its lines run through this
 * machine's sh, with the device stand-ins of the folder bin under the setting stubs.dir first on
 * PATH. Output lines go to c, the exit code to a, and d is called when a command given a timeout
 * runs past it. Callbacks come on the Looper of the thread that built the command, or on the
 * worker thread for the (id, false, ...) form and for commands built off a Looper.
 */
package e.b.a.c;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class a {
    private final int id;
    private final int timeout;
    private final String[] command;
    private final Handler handler;

    public a(int id, String... command) {
        this(id, true, 0, command);
    }

    public a(int id, boolean handlerEnabled, String... command) {
        this(id, handlerEnabled, 0, command);
    }

    public a(int id, int timeout, String... command) {
        this(id, true, timeout, command);
    }

    private a(int id, boolean handlerEnabled, int timeout, String[] command) {
        this.id = id;
        this.timeout = timeout;
        this.command = command;
        Looper looper = Looper.myLooper();
        handler = handlerEnabled && looper != null ? new Handler(looper) : null;
    }

    /** Called when the command has finished, with its exit code. */
    public void a(int id, int exitCode) {
    }

    /** Called for each line that the command prints. */
    public void c(int id, String line) {
    }

    /** Called when the command ended early, with the reason. */
    public void d(int id, String reason) {
    }

    /** Runs the lines on the calling thread; the shell calls it from its worker thread. */
    public void run() {
        ProcessBuilder builder = new ProcessBuilder("sh", "-c", String.join("\n", command)).redirectErrorStream(true);
        String stubs = System.getProperty("stubs.dir");
        if (stubs != null) {
            builder.environment().put("PATH", stubs + "/bin:" + System.getenv("PATH"));
        }
        try {
            final Process process = builder.start();
            final AtomicBoolean timedOut = new AtomicBoolean();
            if (timeout > 0) {
                Thread watchdog = new Thread(() -> {
                    try {
                        if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                            timedOut.set(true);
                            process.descendants().forEach(ProcessHandle::destroyForcibly);
                            process.destroyForcibly();
                        }
                    } catch (InterruptedException ignored) {
                    }
                });
                watchdog.setDaemon(true);
                watchdog.start();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                final String output = line;
                deliver(() -> c(id, output));
            }
            final int exitCode = process.waitFor();
            deliver(() -> {
                if (timedOut.get()) {
                    d(id, "timeout");
                } else {
                    a(id, exitCode);
                }
            });
        } catch (IOException | InterruptedException e) {
            deliver(() -> d(id, e.toString()));
        }
    }

    private void deliver(Runnable callback) {
        if (handler != null) {
            handler.post(callback);
        } else {
            callback.run();
        }
    }
}

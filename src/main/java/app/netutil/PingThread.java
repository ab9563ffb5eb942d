/*
 * Runs the system ping command against the given host and feeds both its error output and its
 * normal output through PingOutputReader threads to the same Handler. The thread blocks until ping
 * exits, and the process is destroyed afterwards whether or not the run failed.
 */
package app.netutil;

import android.os.Handler;

public final class PingThread extends Thread {
    public final String host;

    public final Handler handler;

    public PingThread(String host, Handler handler) {
        this.host = host;
        this.handler = handler;
    }

    @Override
    public void run() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ping " + this.host);
            Thread errorThread = new PingOutputReader(process.getErrorStream(), "ERROR", this.handler, 0);
            Thread inputThread = new PingOutputReader(process.getInputStream(), "OUTPUT", this.handler, 0);
            errorThread.start();
            inputThread.start();
            process.waitFor();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}

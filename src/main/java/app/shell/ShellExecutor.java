/*
 * Runs one command string through a fresh sh process and builds a CommandResult from its output.
 * The command and an exit line go to the shell's stdin. Three tasks on the shared executor then
 * drain stdout, drain stderr and wait for the process, and only the wait is bounded by the
 * timeout. On any exception the message fields stay null and exitValue stays -1 unless the wait
 * already finished. The process is destroyed in every case.
 */
package app.shell;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ShellExecutor {
    /**
     * There are no core threads, the maximum is unbounded and idle threads die after 3 seconds.
     * The SynchronousQueue hands each task straight to a thread, so the three tasks of one call
     * run at the same time.
     */
    public static ExecutorService executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 3L, TimeUnit.SECONDS,
            new SynchronousQueue());

    public static CommandResult execute(String command, int timeoutMillis) throws IOException {

        Process process = Runtime.getRuntime().exec("sh");

        int exitValue = -1;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;
        List<String> lines = null;
        DataOutputStream os = null;
        String[] commands = new String[]{command};
        try {
            os = new DataOutputStream(process.getOutputStream());
            for (String cmd : commands) {
                if (cmd != null) {
                    os.write(cmd.getBytes());
                    os.writeBytes("\n");
                    os.flush();
                }
            }
            // Without exit the shell would keep reading stdin, its streams would never reach EOF,
            // and neither the readers nor waitFor would finish.
            os.writeBytes("exit\n");
            os.flush();
            final List<String> outLines = new ArrayList<String>();
            final StringBuilder outMsg = new StringBuilder();
            final StringBuilder errMsg = new StringBuilder();
            // Both streams are drained while waiting, so a full pipe cannot stall the process.
            Future<Void> outTask = executor.submit(readLines(process.getInputStream(), outMsg, outLines));
            Future<Void> errTask = executor.submit(readLines(process.getErrorStream(), errMsg, null));
            // Only this wait honours timeoutMillis. A TimeoutException jumps to the catch and
            // skips the reader joins, and finally then destroys the process, which ends the
            // readers' streams.
            exitValue = (Integer) executor.submit(new WaitForProcessTask(process)).get(timeoutMillis,
                    TimeUnit.MILLISECONDS);
            // Joining both readers after the exit makes sure all output is in the builders before
            // they are handed to the result.
            outTask.get();
            errTask.get();
            lines = outLines;
            successMsg = outMsg;
            errorMsg = errMsg;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (process != null) {
                process.destroy();
            }
        }

        return new CommandResult(exitValue,
                successMsg == null ? null : successMsg.toString(),
                errorMsg == null ? null : errorMsg.toString(),
                lines);
    }

    /**
     * Appends each line to msg without any separator, so the lines a and b become ab. When out is
     * non-null, each line is also kept on its own. The reader is closed when the stream ends or
     * fails.
     */
    private static Callable<Void> readLines(final InputStream in, final StringBuilder msg, final List<String> out) {
        return new Callable<Void>() {
            public Void call() throws IOException {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                try {
                    String s;
                    while ((s = reader.readLine()) != null) {
                        msg.append(s);
                        if (out != null) {
                            out.add(s);
                        }
                    }
                } finally {
                    reader.close();
                }
                return null;
            }
        };
    }

    public static class CommandResult {

        public String successMsg;
        public String errorMsg;
        public String[] lines;

        /**
         * Copies lines into a new array, or uses an empty array when lines is null, so the lines
         * field is never null.
         */
        public CommandResult(int result, String successMsg, String errorMsg, List<String> lines) {
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
            if (lines != null) {
                this.lines = new String[lines.size()];
                for (int i = 0; i < lines.size(); i++) {
                    this.lines[i] = lines.get(i);
                }
            } else {
                this.lines = new String[0];
            }
        }

        @Override
        public String toString() {
            return "successMsg=" + successMsg + " | errorMsg=" + errorMsg;
        }
    }
}

/*
 * Runs one command in a new sh process and collects its output into a CommandResult. The command
 * and an exit line are written to the shell's stdin first. Stdout is then read on the calling
 * thread while a pooled task reads stderr, and the process is waited for only after both reach end
 * of stream. Streams are closed and the process destroyed in every case; on failure the result
 * carries whatever output was collected, or nulls if the buffers were never created.
 */
package app.netutil;

import core.lang.text.builder.StringBuilderUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ShellCommand {
    /** Drains each shell's stderr while its stdout is read. */
    private static final ThreadPoolExecutor ERROR_READERS = new ThreadPoolExecutor(0,
                Integer.MAX_VALUE, 3L, TimeUnit.SECONDS, new SynchronousQueue());

    public static ShellCommand.CommandResult execute(String command) {
        String[] commands = new String[]{command};
        DataOutputStream os = null;
        Process process = null;
        BufferedReader br = null;
        BufferedReader error = null;
        ArrayList outputLines = null;
        StringBuilder builder = null;
        StringBuilder errorBuilder = null;

        // Stays -1 unless the shell process finished.
        int result = -1;
        try {
            process = Runtime.getRuntime().exec("sh");
            os = new DataOutputStream(process.getOutputStream());

            // The array holds exactly the one command; a null command is skipped, leaving the
            // shell with only the exit line.
            for (int i = 0; i < commands.length; ++i) {
                String element = commands[i];
                if (element != null) {
                    // getBytes uses the platform charset, and the newline that follows makes the
                    // shell run the line.
                    os.write(element.getBytes());
                    os.writeBytes("\n");
                    os.flush();
                }
            }

            // Sending exit lets the shell end after the command, which closes its stdout and
            // stderr so the read loops below finish.
            os.writeBytes("exit\n");
            os.flush();
            outputLines = new ArrayList();
            builder = new StringBuilder();
            errorBuilder = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            error = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            // stderr is read beside stdout, so neither pipe can fill while the other is read.
            final BufferedReader errorReader = error;
            final StringBuilder errorText = errorBuilder;
            // The pool has no core threads and hands tasks over through a SynchronousQueue, so
            // each call runs on a thread of its own. Idle threads end after three seconds.
            Future<?> errorDrain = ERROR_READERS.submit(() -> {
                String errorLine;
                while ((errorLine = errorReader.readLine()) != null) {
                    // Lines are appended without separators, so errorMsg is all stderr lines run
                    // together.
                    errorText.append(errorLine);
                }
                return null;
            });

            String line;
            while ((line = br.readLine()) != null) {
                // successMsg joins the lines without newlines, while outputLines keeps each line
                // separately.
                builder.append(line);
                outputLines.add(line);
            }
            // Blocks until stderr is fully drained, so errorBuilder is complete before the result
            // is built.
            errorDrain.get();
            // Waited for only after both streams are read, so output past the pipe's buffer cannot
            // stall the shell.
            result = process.waitFor();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }

                if (br != null) {
                    br.close();
                }

                if (error != null) {
                    error.close();
                }
            } catch (IOException closeException) {
                closeException.printStackTrace();
            }

            if (process != null) {
                process.destroy();
            }
        }

        return new ShellCommand.CommandResult(result,
                builder == null ? null : builder.toString(),
                errorBuilder == null ? null : errorBuilder.toString(),
                outputLines);
    }

    public static class CommandResult {
        public String errorMsg;
        public String successMsg;
        public String[] outputLines;

        public CommandResult(int result, String successMsg, String errorMsg, List<String> outputLines) {
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
            if (outputLines != null) {
                // Copies the list into an array. A null list, as when the shell never started,
                // becomes an empty array rather than null.
                this.outputLines = new String[outputLines.size()];

                for (int i = 0; i < outputLines.size(); ++i) {
                    this.outputLines[i] = outputLines.get(i);
                }
            } else {
                this.outputLines = new String[0];
            }

        }

        @Override
        public String toString() {
            return StringBuilderUtil.startBuilder("successMsg=").append(this.successMsg).append(" | errorMsg=").append(this.errorMsg).toString();
        }
    }
}

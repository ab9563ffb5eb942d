/*
 * Wraps Process.waitFor for an executor, so callers such as ShellExecutor can bound the wait with
 * a Future.get timeout.
 */
package app.shell;

import java.util.concurrent.Callable;

// 等待进程结束并返回其退出码的 Callable
public final class WaitForProcessTask implements Callable {

    public final Process process;

    @Override
    public Object call() throws InterruptedException {
        process.waitFor();
        return process.exitValue();
    }

    public WaitForProcessTask(Process process) {
        this.process = process;
    }
}

package com.lornevan.virtualdisplay.util;

import app.netutil.ShellCommand;
import app.shell.ShellExecutor;

import java.io.IOException;

/**
 * Runs shell commands through the project's sh runners: ShellCommand waits for the shell to end,
 * ShellExecutor gives up after a timeout. Several commands are written to the shell's stdin one
 * line after another, so a command that opens a shell (su, adb shell) takes the lines after it.
 */
public class ShellUtils {

    public static CommandResult execCommand(String command) {
        ShellCommand.CommandResult r = ShellCommand.execute(command);
        return new CommandResult(r.successMsg, r.errorMsg, r.outputLines);
    }

    public static CommandResult execCommand(String command, int timeoutMillis) throws IOException {
        ShellExecutor.CommandResult r = ShellExecutor.execute(command, timeoutMillis);
        return new CommandResult(r.successMsg, r.errorMsg, r.lines);
    }

    /**
     * With isRoot the lines go to "su", started from the shell.
     */
    public static CommandResult execCommand(String[] commands, boolean isRoot) {
        String lines = String.join("\n", commands);
        return execCommand(isRoot ? "su\n" + lines : lines);
    }

    public static CommandResult execCommand(String[] commands, int timeoutMillis) throws IOException {
        return execCommand(String.join("\n", commands), timeoutMillis);
    }

    public static class CommandResult {
        public String successMsg;
        public String errorMsg;
        /** The output lines, never null. */
        public String[] successMsgStrs;

        public CommandResult(String successMsg, String errorMsg, String[] successMsgStrs) {
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
            this.successMsgStrs = successMsgStrs;
        }

        @Override
        public String toString() {
            return "successMsg=" + successMsg + " | errorMsg=" + errorMsg;
        }
    }
}

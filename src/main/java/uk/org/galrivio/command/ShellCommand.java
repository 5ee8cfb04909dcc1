package uk.org.galrivio.command;

import android.content.Context;

import eu.chainfire.libsuperuser.Shell;

import h.a.a.faults.Logger;

import java.util.List;

/**
 * Runs a command (a command line, or an HTTP command) and logs its output. Shell command lines
 * run as root when root is available, otherwise in a plain shell.
 */
public class ShellCommand implements Runnable {
    private static final String TAG = "XFA:ShellCommand";

    private final Command command;

    public ShellCommand(Context context, String commandLine) {
        this(context, CommandParser.parse(commandLine));
    }

    public ShellCommand(Context context, Command command) {
        this.command = command;
    }

    @Override
    public void run() {
        try {
            if (command.type.equals(Command.TYPE_HTTP)) {
                new HttpCommand().execute(command);
                Logger.tag(TAG).info("run: %s done", command.commandLine);
                return;
            }

            List<String> output = Shell.SU.available() ? Shell.SU.run(command.commandLine) : Shell.SH.run(command.commandLine);
            if (output == null) {
                Logger.tag(TAG).error("run: %s: the shell could not be started", command.commandLine);
                return;
            }

            for (String line : output) {
                Logger.tag(TAG).info("%s: %s", command.commandLine, line);
            }
        } catch (Exception e) {
            Logger.tag(TAG).error("run: %s failed. e = %s", command.commandLine, e.getMessage());
        }
    }
}

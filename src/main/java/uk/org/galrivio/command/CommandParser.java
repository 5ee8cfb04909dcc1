/*
 * Splits a command string into a Command with its type and arguments.
 */
package uk.org.galrivio.command;

/**
 * Parses a command string into a Command.
 */
public class CommandParser {
    public static Command parse(String command) {
        if (command.startsWith(Command.TYPE_HTTP + "|")) {
            // substring(5) drops "http|", so "http|u|t|b" splits into u, t and b.
            return new Command(Command.TYPE_HTTP, command, command.substring(5).split("\\|"));
        }
        return new Command(Command.TYPE_SHELL, command, new String[]{command});
    }
}

package uk.org.galrivio.command;

/**
 * A parsed command string: "http|url[|contentType|body]" is an HTTP command, anything else a
 * shell command line.
 */
public class Command {
    public static final String TYPE_HTTP = "http";
    public static final String TYPE_SHELL = "shell";

    public final String type;
    public final String commandLine;
    public final String[] arguments;

    Command(String type, String commandLine, String[] arguments) {
        this.type = type;
        this.commandLine = commandLine;
        this.arguments = arguments;
    }

    @Override
    public String toString() {
        return commandLine;
    }
}

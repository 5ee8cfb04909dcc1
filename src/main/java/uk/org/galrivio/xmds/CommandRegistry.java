package uk.org.galrivio.xmds;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.command.CommandParser;

/**
 * The commands the CMS configured for this display, looked up by code.
 */
public class CommandRegistry {
    /**
     * Throws NoSuchElementException for a code the settings do not hold.
     */
    public static Command getCommand(String code) {
        return CommandParser.parse(AppSettings.getCommand(code));
    }
}

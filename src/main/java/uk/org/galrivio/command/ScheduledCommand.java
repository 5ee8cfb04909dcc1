package uk.org.galrivio.command;

import org.joda.time.LocalDateTime;

/**
 * A command of the schedule: its code (looked up in the settings), when it is due and whether it
 * has run.
 */
public class ScheduledCommand {
    public String code;
    public LocalDateTime date;
    public boolean executed = false;
}

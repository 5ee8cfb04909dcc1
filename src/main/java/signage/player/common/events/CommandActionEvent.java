package signage.player.common.events;

/**
 * Run the command configured under this code (push message commandAction).
 */
public class CommandActionEvent {
    public final String command;

    public CommandActionEvent(String command) {
        this.command = command;
    }
}

package signage.player.common.events;

import h.a.a.actions.Action;

/**
 * Carries an interactive action that was triggered.
 */
public class ExecuteActionEvent {
    private final Action action;

    public ExecuteActionEvent(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }
}

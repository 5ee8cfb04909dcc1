package signage.player.common.events;

/** The XMDS alarm has gone off: the next one is to be set. */
public class XmdsReceiverEvent {
}

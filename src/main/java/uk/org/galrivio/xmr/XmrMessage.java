package uk.org.galrivio.xmr;

import android.content.Context;

import de.greenrobot.event.EventBus;

import h.a.a.faults.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import signage.player.common.events.CommandActionEvent;
import signage.player.common.events.DeviceInfoEvent;
import signage.player.common.events.InfoScreenScrapeEvent;
import signage.player.common.events.LicenceCheckEvent;
import signage.player.common.events.MediaUpdateEvent;
import signage.player.common.events.OverrideAction;
import signage.player.common.events.OverrideClearEvent;
import signage.player.common.events.PurgeAllEvent;
import signage.player.common.events.ScreenShotRequestEvent;
import signage.player.common.events.WebHookTriggerActionEvent;
import signage.player.common.events.XmdsRestartEvent;

/**
 * One message from the push channel: type is the topic it came on (the display's channel, or "H"
 * for the publisher's heart beat), body the JSON the CMS sent. An error message carries the
 * subscriber's failure in body.
 */
public class XmrMessage {
    private static final String logTag = "XFA:XmrMessage";

    public String type;
    public String body;
    private final boolean error;

    public XmrMessage(String type, String body) {
        this(type, body, false);
    }

    private XmrMessage(String type, String body, boolean error) {
        this.type = type;
        this.body = body;
        this.error = error;
    }

    static XmrMessage error(String text) {
        return new XmrMessage("", text, true);
    }

    public boolean isError() {
        return error;
    }

    /**
     * Posts the event for the message's action. A body that is not JSON, lacks a member its action
     * needs, or names an unknown action is logged and dropped.
     */
    public void handle(Context context) {
        EventBus bus = EventBus.getDefault();
        String action = "";
        try {
            JSONObject json = new JSONObject(body);
            action = json.getString("action");

            switch (action) {
                case "collectNow":
                    bus.post(new XmdsRestartEvent());
                    break;
                case "dataUpdate":
                    bus.post(new MediaUpdateEvent(json.getInt("widgetId")));
                    break;
                case "screenShot":
                    bus.post(new ScreenShotRequestEvent());
                    bus.post(new InfoScreenScrapeEvent());
                    break;
                case "changeLayout":
                    bus.post(new OverrideAction(json.getString("changeMode"), json.getInt("layoutId"), json.getInt("duration"), json.getBoolean("downloadRequired")));
                    break;
                case "overlayLayout":
                    // OverrideAction has no overlay flag: the layout is queued as an override.
                    bus.post(new OverrideAction("queue", json.getInt("layoutId"), json.getInt("duration"), json.getBoolean("downloadRequired")));
                    break;
                case "revertToSchedule":
                    bus.post(new OverrideClearEvent());
                    break;
                case "commandAction":
                    bus.post(new CommandActionEvent(json.getString("commandCode")));
                    break;
                case "clearStatsAndLogs":
                    bus.post(new DeviceInfoEvent());
                    break;
                case "licenceCheck":
                    bus.post(new LicenceCheckEvent());
                    break;
                case "triggerWebhook":
                    bus.post(new WebHookTriggerActionEvent(json.getString("triggerCode"), 0));
                    break;
                case "purgeAll":
                    bus.post(new PurgeAllEvent());
                    break;
                default:
                    Logger.tag(logTag).warn("Unknown Action Received: %s", action);
            }
        } catch (JSONException e) {
            Logger.tag(logTag).error("Unable to open message %s: %s", action, e.getMessage());
        }
    }
}

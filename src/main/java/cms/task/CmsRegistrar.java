package cms.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;

import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTimeZone;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import api.XmdsClientFactory;
import commands.CommandRegistry;
import debug.Logger;
import exceptions.XmdsException;
import json.JsonCodec;
import logging.ErrorUtil;
import logging.LogEvent;
import uk.org.galrivio.client.R;
import uk.org.galrivio.command.Command;
import xmds.XmdsClient;

/**
 * Registers the display with the CMS and stores the settings it returns. It also handles a
 * transfer to another CMS and a move to HTTPS.
 */
public final class CmsRegistrar {
    public Context context;

    public CmsRegistrar(Context context) {
        this.context = context;
    }

    /**
     * Writes each child element of the document root into the default shared preferences under its
     * own element name, then reloads AppSettings. An exception before apply() is logged, and none
     * of the edits are applied or reloaded.
     */
    public static void saveSettings(Context context, Document document) {
        try {
            NodeList settingNodes = document.getDocumentElement().getChildNodes();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor e = sp.edit();

            for (int i = 0; i < settingNodes.getLength(); i++) {
                Node n = settingNodes.item(i);

                if (n instanceof Element) {
                    Element e2 = (Element) n;

                    // The commands element holds one child per command code. They are all stored
                    // together as one JSON string under "commands".
                    if (n.getNodeName().equals("commands")) {
                        // this is special handling for commands.
                        // we might have quite a few of them, so the loop is within this block
                        ArrayList<Command> commands = new ArrayList<>();

                        NodeList children = n.getChildNodes();

                        // iterate over the child nodes of the commands (command code node)
                        for (int j = 0; j < children.getLength(); j++) {
                            Node commandNode = children.item(j);

                            if (commandNode instanceof Element) {
                                // create a new Command object to hold our command code
                                Command c = new Command();
                                c.code = commandNode.getNodeName();

                                // this will be a list containing commandstring and validationstring
                                NodeList commandChildNodes = commandNode.getChildNodes();
                                // A command code element with no children is skipped. One with
                                // children is kept even if neither commandString nor
                                // validationString is present.
                                if (commandChildNodes.getLength() > 0) {
                                    // loop over this node list and populate our command object
                                    for (int k = 0; k < commandChildNodes.getLength(); k++) {
                                        Node commandChildNode = commandChildNodes.item(k);
                                        if (commandChildNode instanceof Element) {
                                            if (commandChildNode.getNodeName().equals("commandString")) {
                                                c.commandString = commandChildNode.getTextContent();
                                            } else if (commandChildNode.getNodeName().equals("validationString")) {
                                                c.validationString = commandChildNode.getTextContent();
                                            }
                                        }
                                    }
                                    commands.add(c);
                                }
                            }
                        }

                        // we've populated our list of Command objects.
                        // so we need to JSON it
                        CommandRegistry commandRegistry = AppSettings.commandRegistry;
                        JsonCodec jsonCodec = new JsonCodec();
                        e.putString("commands", jsonCodec.toJson(commands));
                    } else {
                        String type = e2.getAttribute("type");
                        // An empty emailAddress only sets licenceProvidedByCms to false and is not
                        // stored itself. A non-empty one is also stored as a string below.
                        if (e2.getNodeName().equals("emailAddress")) {
                            if (Strings.isNullOrEmpty(e2.getTextContent())) {
                                e.putBoolean("licenceProvidedByCms", false);
                                continue;
                            } else {
                                e.putBoolean("licenceProvidedByCms", true);
                            }
                        }

                        // Checkbox settings and screenShotRequested are stored as booleans, true
                        // only for the exact text "1". A missing type attribute reads as an empty
                        // string, so those elements are stored as strings.
                        if (type.equalsIgnoreCase("checkbox") || e2.getNodeName().equals("screenShotRequested")) {
                            e.putBoolean(e2.getNodeName(), e2.getTextContent().equals("1"));
                        } else {
                            e.putString(e2.getNodeName(), e2.getTextContent());
                        }
                    }
                }
            }

            // apply() writes to disk in the background, but the shared preferences object already
            // holds the edits in memory, so load() sees them.
            e.apply();

            // reload the settings we have just stored
            AppSettings.load(sp, context, true);

        } catch (Exception ex) {
            ErrorReporter.reportEvent(new LogEvent(context, 1, "XFA:Register", ex.getMessage()), true);
        }
    }

    public final void register() {
        DeviceInfo.statusText = context.getString(R.string.status_register_config_init);

        try {
            // Record the time we performed the register
            Date checkDate = new Date();
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            XmdsClient client = XmdsClientFactory.getClient(context);

            // get the key to register with, if we have one
            String serverKey = "";
            // Without a register key the call goes ahead with an empty string.
            try {
                serverKey = DeviceInfo.getRegisterKey(context);
            } catch (XmdsException e) {
                // register without it
            }

            // Call the Register function.
            String response = client.register(DeviceInfo.getHardwareKey(context), DeviceInfo.getDisplayName(context), DeviceIdentity.getDeviceId(context), AppSettings.getClientVersion(), serverKey, DeviceInfo.clientCode);

            boolean registered;
            // Result type 3 is handled as plain text. Only this exact sentence, ignoring case,
            // counts as registered.
            if (client.getResultType() == 3) {
                // a plain text response rather than a display document
                registered = response.equalsIgnoreCase("Display is active and ready to start.");
                if (registered) {
                    DeviceInfo.statusText = context.getString(R.string.status_register_config_checked_at, context.getString(R.string.status_registered), df.format(checkDate));
                } else {
                    DeviceInfo.statusText = context.getString(R.string.status_register_config_checked_at, " " + response, df.format(checkDate));
                }
            } else {
                // Any other response must parse as XML. A parse failure lands in the general catch
                // and marks the display unregistered.
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document document = builder.parse(new InputSource(new StringReader(response)));
                Element documentElement = document.getDocumentElement();

                // If the display element says READY then we've successfully registered
                registered = documentElement.getAttribute("code").equalsIgnoreCase("READY");
                if (!registered) {
                    DeviceInfo.statusText = context.getString(R.string.status_register_config_checked_at, " " + documentElement.getAttribute("message"), df.format(checkDate));
                } else {
                    // set the status text.
                    DeviceInfo.statusText = context.getString(R.string.status_register_config_checked_at, context.getString(R.string.status_registered), df.format(checkDate));

                    try {
                        // Stash the version instructions tag on the settings class.
                        AppSettings.versionInstructions = documentElement.getAttribute("version_instructions");
                    } catch (Exception e) {
                        ErrorReporter.reportEvent(new LogEvent(context, "XFA:Register", "Unable to set version information."), true);
                    }

                    // Settings are saved only for a READY response. Date sync, transfer and HTTPS
                    // below read AppSettings as it is reloaded here, so this call must come first.
                    saveSettings(context, document);

                    // try to set the date and time as provided by the server
                    if (AppSettings.syncDateTime) {
                        // localDate is used when it is present and non-empty, otherwise date.
                        try {
                            // prefer the "localDate" tag, falling back to "date"
                            String date = documentElement.getAttribute(Strings.isNullOrEmpty(documentElement.getAttribute("localDate")) ? "date" : "localDate");

                            // set the device date/time to this value
                            DeviceInfo.setDateTime(context, date, AppSettings.commandRegistry);
                        } catch (Exception e) {
                            ErrorReporter.reportEvent(new LogEvent(context, "XFA:Register", "Unable to set date/time."), true);
                        }
                    }

                    // before we save these settings, see if we should check RF / schedule
                    DeviceInfo.checkRf = documentElement.getAttribute("checkRf");
                    DeviceInfo.checkSchedule = documentElement.getAttribute("checkSchedule");

                    // if we have been allocated a new cms address, then see if we can
                    // register to the new cms
                    String transferAddress = AppSettings.transferAddress;
                    String transferKey = AppSettings.transferKey;

                    // A transfer needs both an address and a key. It is skipped when the address
                    // equals the current cmsAddress, ignoring case.
                    if (!Strings.isNullOrEmpty(transferAddress) && !Strings.isNullOrEmpty(transferKey)) {
                        // avoid transferring back to the same cms again
                        if (!AppSettings.cmsAddress.equalsIgnoreCase(transferAddress)) {
                            try {
                                // The endpoint is the transfer address with /xmds.php appended, so
                                // an address A becomes A/xmds.php.
                                XmdsClient xmds = XmdsClientFactory.createClient(context, transferAddress + "/xmds.php", AppSettings.transferKey);
                                String transferResponse = xmds.register(DeviceInfo.getHardwareKey(context), DeviceInfo.getDisplayName(context), DeviceIdentity.getDeviceId(context), AppSettings.getClientVersion(), serverKey, DeviceInfo.clientCode);

                                if (xmds.getResultType() == 3 && !transferResponse.equalsIgnoreCase("Display is active and ready to start.")) {
                                    // save off the current response and check next loop
                                    registered = false;
                                    DeviceInfo.statusText = context.getString(R.string.status_register_config_checked_at, " " + transferResponse, df.format(checkDate));
                                } else if (xmds.getResultType() != 3) {
                                    DocumentBuilder transferBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                                    Document doc = transferBuilder.parse(new InputSource(new StringReader(transferResponse)));
                                    if (doc.getDocumentElement().getAttribute("code").equalsIgnoreCase("READY")) {
                                        // check to see if we are transferring back to
                                        // ourself or not
                                        if (transferResponse.contains(AppSettings.cmsAddress)) {
                                            // Throwing here skips saveServerDetails, so the
                                            // display stays on the current CMS.
                                            throw new Exception("Incoming transfer will transfer back to us");
                                        }

                                        // save these settings so that the player will move across
                                        saveSettings(context, doc);
                                    } else {
                                        // save off the current response and check next loop
                                        registered = false;
                                        DeviceInfo.statusText = context.getString(R.string.status_register_config_checked_at, " " + doc.getDocumentElement().getAttribute("message"), df.format(checkDate));
                                    }
                                }

                                // change the server address/key
                                saveServerDetails(transferAddress, transferKey);
                            } catch (Exception e) {
                                // Any failure during the transfer leaves the server address and
                                // key unchanged.
                                Logger.tag("XFA:Register").log("New CMS details fail register check. e = %s", e.getMessage());
                            }
                        }
                    }

                    // if we are on HTTP and we can move to HTTPS then do so
                    if(AppSettings.forceHttps && !AppSettings.cmsAddress.startsWith("https://")) {
                        // The HTTPS endpoint is tested through the XMDS address. On success only
                        // cmsAddress is rewritten to https and saved with the same key. Any
                        // exception from the test leaves the address on HTTP.
                        transferAddress = AppSettings.xmdsAddress.replace("http://","https://");

                        try {
                            XmdsClient xmds = XmdsClientFactory.createClient(context, transferAddress, AppSettings.cmsKey);
                            xmds.register(DeviceInfo.getHardwareKey(context), DeviceInfo.getDisplayName(context), DeviceIdentity.getDeviceId(context), AppSettings.getClientVersion(), serverKey, DeviceInfo.clientCode);

                            // transfer settings if that was successful
                            saveServerDetails(AppSettings.cmsAddress.replace("http://", "https://"), AppSettings.cmsKey);
                        }
                        catch (Exception e) {
                            ErrorReporter.reportEvent(new LogEvent(context, 2, "XFA:Register", "Cannot move to HTTPS as requested. " + e.getMessage()), true);
                        }
                    }
                }
            }

            // record whether the device is active
            DeviceInfo.registered = registered;
            // registerPending is cleared only when the register completes. After a SOAP fault or
            // other error it keeps its value.
            AppSettings.registerPending = false;
        } catch (SoapFault soap) {
            // A SOAP fault from the CMS is reported apart from other errors. Both leave the
            // display unregistered.
            ErrorReporter.reportEvent(new LogEvent(context, "XFA:Register", "CMS has sent an error: " + soap.getMessage()), true);

            // set the register flag to false.
            DeviceInfo.statusText = context.getString(R.string.status_register_error, soap.getMessage());
            DeviceInfo.registered = false;

        } catch (Exception e) {
            ErrorReporter.reportEvent(new LogEvent(context, "XFA:Register", ErrorUtil.appendMessage(e, new StringBuilder("Error in Register: "))), true);

            // set the register flag to false.
            DeviceInfo.statusText = context.getString(R.string.status_register_general_error, e.getMessage());
            DeviceInfo.registered = false;
        }

        // we should get the timezone in here and pass it up to the CMS to save
        String usersTimezone = DateTimeZone.getDefault().toString();

        // This runs after every register attempt, failed ones included, whenever the current zone
        // differs from the stored timeZone setting.
        if (!usersTimezone.equals(AppSettings.timeZone))
            try {
                ErrorReporter.submitNotification(new ClientNotification(context, "timeZone", usersTimezone));
            } catch (Exception e) {
                ErrorReporter.reportEvent(new LogEvent(context, 2, "Register - Check", ErrorUtil.appendMessage(e, new StringBuilder("Unable to notify display timezone. E = "))), true);
            }
    }

    /**
     * Stores the address and key under serverAddress and serverKey and reloads AppSettings, so
     * AppSettings holds the new values when this returns.
     */
    public final void saveServerDetails(String serverAddress, String serverKey) {
        // set the serverAddress and serverKey and reload the settings
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor e = sp.edit();

        e.putString("serverAddress", serverAddress);
        e.putString("serverKey", serverKey);

        e.apply();
        AppSettings.load(sp, context.getApplicationContext(), true);
    }
}

package uk.org.galrivio.player;

import android.content.Context;

import com.google.common.base.Strings;

import signage.player.common.events.NextScheduleCheckEvent;
import signage.player.common.events.OverrideAction;
import signage.player.common.events.ScheduleChangeNotifyEvent;
import signage.player.common.events.ScheduleDefaultChangeNotifyEvent;
import h.a.a.exceptions.ConnectionException;
import ads.geo.AdspaceExchangeManager;
import app.database.LogEntry;
import h.a.a.faults.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import uk.org.galrivio.alarms.ScheduleChangeReceiver;
import uk.org.galrivio.command.ScheduledCommand;
import uk.org.galrivio.command.ShellCommand;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * Turns schedule.xml, override actions and the ad exchange into the play list and overlay list,
 * posts change events and sets the alarm for the next check.
 */
public class ScheduleManager {
    /// <summary>
    /// Logging TAG
    /// </summary>
    private final String tag = "XFA:ScheduleManager";

    /// <summary>
    /// Literal DateFormat for use when interpreting dates from the XML files
    /// </summary>
    private final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    /// <summary>
    /// Application Context
    /// </summary>
    private final Context context;

    /// <summary>
    /// A List of Schedule Items
    /// </summary>
    private final ArrayList<ScheduleItem> scheduleItems = new ArrayList<>();

    /// <summary>
    /// List of Scheduled Commands
    /// </summary>
    private final ArrayList<ScheduledCommand> commands = new ArrayList<>();

    /// <summary>
    /// A list of items that need to be downloaded for the schedule to be considered valid
    /// </summary>
    private final ArrayList<String> globalDependents = new ArrayList<>();

    /// <summary>
    /// The Current Default
    /// </summary>
    private ScheduleItem currentDefault;

    /// <summary>
    /// The Current Layout Id
    /// </summary>
    private int currentLayoutId = 0;

    private final AdspaceExchangeManager exchange;

    /// <summary>
    /// Schedule Manager constructor
    /// </summary>
    public ScheduleManager(Context context, AdspaceExchangeManager exchange) {
        this.context = context;
        this.exchange = exchange;
    }

    /**
     * The lists count as the same when their sizes match and every new item is in the old list by
     * cache key. Order is ignored and duplicates are not counted, so [A, B] and [A, A] count as the
     * same.
     */
    private boolean sameItems(ArrayList<ScheduleItem> oldItems, ArrayList<ScheduleItem> newItems) {
        boolean different;

        if (oldItems.size() == newItems.size()) {
            different = false;

            for (ScheduleItem si : newItems) {
                if (!oldItems.contains(si)) {
                    different = true;
                    break;
                }
            }
        } else {
            different = true;
        }

        return !different;
    }

    /// <summary>
    /// Return the Application Context
    /// </summary>
    private Context getContext() {
        return context.getApplicationContext();
    }

    /// <summary>
    /// Find Default. Safe method that returns a splashscreen if it can't find a default.
    /// </summary>
    private ScheduleItem findDefault(ArrayList<ScheduleItem> source) {
        // The first default in list order wins. Without one a new splash item is returned, so the
        // result is never null.
        for (ScheduleItem item : source) {
            if (item.isDefault) {
                return item;
            }
        }

        return ScheduleItem.createSplash();
    }

    /// <summary>
    /// Find the Next Event from the Given List Of Schedule Items
    /// </summary>
    private LocalDateTime findNextChange(ArrayList<ScheduleItem> source) {
        // Find the next schedule change out of all the scheduled items we have.
        LocalDateTime afterDateTime = LocalDateTime.now();
        // Default next event
        LocalDateTime nextEvent = LocalDateTime.now().plusHours(1);

        for (ScheduleItem si : source) {

            if (si.isNearValidityEdge()) {
                // If a schedule item is near its validity edge don't set an alarm for it
                continue;
            }

            // We ignore any events that have already expired
            if (!si.toDate.isBefore(afterDateTime)) {

                // When this item expires is our next event candidate
                if (si.isScheduled && si.toDate.isBefore(nextEvent))
                    nextEvent = si.toDate;
                else if (!si.isScheduled && si.fromDate.isBefore(nextEvent))
                    nextEvent = si.fromDate;
            }
        }

        // This runs after getValidItems, which sets isScheduled on items that pass the date and
        // geo filters. The others keep false and offer their start date instead of their end date.
        return nextEvent;
    }

    /// <summary>
    /// Select Prioritised Items
    /// </summary>
    private ArrayList<ScheduleItem> selectPrioritised(ArrayList<ScheduleItem> source) {
        // Items that have a share of voice, keeping only the highest priority.
        ArrayList<ScheduleItem> layoutsToPlay = new ArrayList<>();
        // Starting at 0 means priority 0 items are kept until a higher priority turns up, and
        // negative priorities are never kept.
        int usePriority = 0;

        // Get a list of items with this priority
        for (ScheduleItem item : source) {
            // Items need to be shareOfVoice items
            // Not overlays
            // Not defaults
            // Not required
            if (item.isOverlay || item.isDefault || item.isRequired || !item.hasShareOfVoice()) {
                continue;
            }

            // With priorities 1, 2, 2 the first item gets sequence 1 and is then dropped, and the
            // other two get sequences 1 and 2. Dropped items keep the sequence they were given.
            if (item.priority > usePriority) {

                layoutsToPlay.clear();
                usePriority = item.priority;
            }

            if (item.priority == usePriority) {
                item.sequence = layoutsToPlay.size() + 1;
                layoutsToPlay.add(item);
            }
        }

        return layoutsToPlay;
    }


    /// <summary>
    /// Select Regular (non-prioritised) Items
    /// </summary>
    private ArrayList<ScheduleItem> selectRegular(ArrayList<ScheduleItem> source) {
        // Only the highest priority items, numbered in sequence.

        ArrayList<ScheduleItem> layoutsToPlay = new ArrayList<>();
        // Same selection as selectPrioritised, but only for items with no share of voice.
        int usePriority = 0;

        // Get a list of items with this priority
        for (ScheduleItem item : source) {
            // Items need to be non-overlays
            // Not defaults
            if (item.isOverlay || item.isDefault || item.hasShareOfVoice() || item.isRequired) {
                continue;
            }

            if (item.priority > usePriority) {
                layoutsToPlay.clear();
                usePriority = item.priority;
            }

            if (item.priority == usePriority) {
                item.sequence = layoutsToPlay.size() + 1;
                layoutsToPlay.add(item);
            }
        }

        return layoutsToPlay;
    }

    /// <summary>
    /// Select Overlays
    /// </summary>
    private ArrayList<ScheduleItem> selectOverlays(ArrayList<ScheduleItem> source) {
        // Only the highest priority items, numbered in sequence.
        ArrayList<ScheduleItem> layoutsToPlay = new ArrayList<>();
        // Overlays are chosen by priority alone; the default, required and share of voice flags
        // are ignored.
        int usePriority = 0;

        // Get a list of items with this priority
        for (ScheduleItem item : source) {
            // Items need to be overlays
            if (!item.isOverlay) {
                continue;
            }

            if (item.priority > usePriority) {
                layoutsToPlay.clear();
                usePriority = item.priority;
            }

            if (item.priority == usePriority) {
                item.sequence = layoutsToPlay.size() + 1;
                layoutsToPlay.add(item);
            }
        }

        return layoutsToPlay;
    }

    /// <summary>
    /// Select Required Items
    /// </summary>
    private ArrayList<ScheduleItem> selectRequired(ArrayList<ScheduleItem> source) {
        // Of the code here, only addRequiredLayouts sets isRequired. Any match here replaces
        // interleaving in assessSchedule.
        ArrayList<ScheduleItem> layoutsToPlay = new ArrayList<>();

        for (ScheduleItem item : source) {

            // Items need to be required items
            if (item.isRequired) {
                layoutsToPlay.add(item);
            }
        }

        return layoutsToPlay;
    }

    /// <summary>
    /// Parses a Layout Node from a Schedule XML File
    /// </summary>
    private ScheduleItem parseItem(Element element, String type) {

        ScheduleItem si = new ScheduleItem();
        si.type = type;
        // The file attribute must be an integer, or NumberFormatException reaches loadFromFile and
        // ends the load.
        si.layoutId = Integer.parseInt(element.getAttribute("file"));
        si.fileName = si.layoutId + ".xlf";
        si.isRequired = false;
        si.isDefault = si.type.equals("default");

        String dependents = element.getAttribute("dependents");

        if (!Strings.isNullOrEmpty(dependents))
            si.dependents = new ArrayList<>(Arrays.asList(dependents.split(",")));
        else
            si.dependents = new ArrayList<>();

        // Only "layout" and "overlays" read dates, priority and schedule id from attributes.
        // Defaults get fixed values, and their dates never gate them because getValidItems skips
        // the date filter for defaults.
        if (!type.equals("layout") && !type.equals("overlays")) {
            si.fromDate = dateFormat.parseLocalDateTime("2000-01-01 00:00:00");
            si.toDate = dateFormat.parseLocalDateTime("2020-01-01 00:00:00");
            si.priority = 0;
            si.scheduleId = -1;
            si.isOverlay = false;
        } else {
            si.fromDate = dateFormat.parseLocalDateTime(element.getAttribute("fromdt"));
            si.toDate = dateFormat.parseLocalDateTime(element.getAttribute("todt"));
            si.priority = Integer.parseInt(element.getAttribute("priority"));
            si.scheduleId = Integer.parseInt(element.getAttribute("scheduleid"));
            si.isOverlay = type.equals("overlays");
            si.syncEvent = element.getAttribute("syncEvent");

            // A missing attribute gives "" under DOM, so both a missing value and "0" end up as no
            // sync event.
            if (si.syncEvent.equals("0"))
                si.syncEvent = "";

            if (element.hasAttribute("shareOfVoice"))
                si.shareOfVoice = Integer.parseInt(element.getAttribute("shareOfVoice"));

            if (element.hasAttribute("duration"))
                si.duration = Integer.parseInt(element.getAttribute("duration"));


            // Both attributes must be present or the item stays not geo-aware. Only 1 enables geo
            // checks, and a non-numeric value throws.
            if (element.hasAttribute("isGeoAware") && element.hasAttribute("geoLocation")) {
                si.isGeoAware = Integer.parseInt(element.getAttribute("isGeoAware")) == 1;
                si.geoLocation = element.getAttribute("geoLocation");
            }
        }

        NodeList children = element.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);

            if (child instanceof Element) {
                // Child dependents elements are appended after those from the comma-separated
                // attribute.
                if (child.getNodeName().equals("dependents")) {
                    // Loop over our dependent nodes
                    NodeList dependentNodes = child.getChildNodes();
                    for (int j = 0; j < dependentNodes.getLength(); j++) {
                        Node n = dependentNodes.item(j);

                        if (n instanceof Element) {
                            si.dependents.add(n.getTextContent());
                        }
                    }
                }
            }
        }

        return si;
    }

    /// <summary>
    /// Is this item Valid?
    /// </summary>
    private boolean isValid(ScheduleItem scheduleItem) {

        // Unless the current layout is validated too, skip the check on it
        if (!AppSettings.validateCurrentLayout()) {
            // The playing layout stays in the list even if its files fail the check.
            if (scheduleItem.layoutId == currentLayoutId) {
                // Assume valid
                ErrorReporter.report(new LogEntry(this.getContext(), LogEntry.TYPE_AUDIT, tag, "Skipping validity check on current layout: " + currentLayoutId));
                return true;
            }

        }

        // Does this layout file exist?
        if (!(FileManager.getInstance(getContext()).isFileValid(getContext(), scheduleItem.fileName))) {
            return false;
        }

        // Verify the dependents
        if (scheduleItem.dependents != null) {
            // The first invalid dependent rejects the item. A null list skips this check.
            for (String filePath : scheduleItem.dependents) {
                if (!FileManager.getInstance(getContext()).isFileValid(getContext(), filePath)) {
                    ErrorReporter.report(new LogEntry(this.getContext(), LogEntry.TYPE_AUDIT, tag, "Invalid Dependent for " + scheduleItem.type + "-" + scheduleItem.getCacheKey() + ". Dependent = " + filePath));
                    return false;
                }
            }
        }

        return true;
    }

    /// <summary>
    /// Generate a list of the 'Effective' schedule from the schedule.xml file.
    /// </summary>
    private void loadFromFile() throws ConnectionException {
        // Use the file manager to get a file handle for the schedule.xml file
        try {
            // Items and commands are cleared before parsing, so a failed parse leaves them empty
            // or partly filled. globalDependents is cleared only when a dependants element is
            // present, so a file without one keeps the previous list.
            scheduleItems.clear();
            commands.clear();

            FileInputStream inStream = FileManager.getInstance(getContext()).openFile(getContext(), "schedule.xml");

            final DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            // Parse the XML into an XML Document
            InputSource stream = new InputSource(inStream);
            Document xml = docBuilder.parse(stream);

            // Get all the Layout elements in the XML Document
            NodeList layoutList = xml.getDocumentElement().getChildNodes();

            for (int i = 0; i < layoutList.getLength(); i++) {
                Node node = layoutList.item(i);

                if (node instanceof Element) {
                    Element element = (Element) node;

                    // Parse this file for items in it.
                    switch (element.getTagName()) {
                        case "layout":
                        case "default":
                            scheduleItems.add(parseItem(element, element.getTagName()));
                            break;

                        // This tag is spelt "dependants", while parseItem reads "dependents"; each
                        // must match the file as written.
                        case "dependants":
                            try {

                                // Loop over our dependent nodes
                                globalDependents.clear();

                                NodeList dependentNodes = element.getChildNodes();
                                for (int j = 0; j < dependentNodes.getLength(); j++) {
                                    Node n = dependentNodes.item(j);

                                    if (n instanceof Element) {
                                        globalDependents.add(n.getTextContent());
                                    }
                                }
                            } catch (Exception ex) {
                                ErrorReporter.report(new LogEntry(this.getContext(), LogEntry.TYPE_ERROR, "ScheduleManager - loadFromFile", "Unable to parse global dependants. Ex = " + ex.getMessage()));
                            }

                            break;

                        case "overlays":
                            // Add each of these Overlays
                            NodeList overlays = element.getChildNodes();
                            for (int j = 0; j < overlays.getLength(); j++) {
                                Node n = overlays.item(j);

                                if (n instanceof Element) {
                                    // Each child is parsed with type "overlays" whatever its own
                                    // tag name, which makes it an overlay.
                                    scheduleItems.add(parseItem((Element) n, element.getTagName()));
                                }
                            }

                            break;


                        case "command":
                            // Parse the command for its date and schedule code
                            ScheduledCommand command = new ScheduledCommand();
                            command.code = element.getAttribute("code");
                            command.date = dateFormat.parseLocalDateTime(element.getAttribute("date"));

                            this.commands.add(command);
                            break;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // file doesn't exist if xmds hnot been called
            ErrorReporter.report(new LogEntry(this.getContext(), LogEntry.TYPE_AUDIT, tag, "The Schedule has not been downloaded yet."));
        } catch (SAXParseException e) {
            // An invalid schedule makes assessSchedule reuse the previous items. A missing file
            // returns normally.
            ErrorReporter.report(new LogEntry(this.getContext(), LogEntry.TYPE_ERROR, tag, "The Schedule has been downloaded, but it is invalid. E = " + e.getMessage()));
            throw new ConnectionException();
        } catch (Exception e) {
            ErrorReporter.report(new LogEntry(this.getContext(), tag, e.getMessage()));
            throw new ConnectionException();
        }
    }

    /// <summary>
    /// Add Required Layouts from the list of override actions.
    /// </summary>
    private void addRequiredLayouts(ArrayList<OverrideAction> overrides) {
        // Each override that is not excluded becomes a required layout with priority 0, scheduleId
        // -1 and the action's groupId.
        for (OverrideAction action : overrides) {
            if (action.excluded) {
                continue;
            }

            ScheduleItem si = new ScheduleItem();
            si.type = "layout";
            si.layoutId = action.layoutId;
            si.fileName = si.layoutId + ".xlf";
            si.fromDate = action.date.minusSeconds(1);
            si.toDate = action.date.plusDays(1);
            si.priority = 0;
            si.isRequired = true;
            si.scheduleId = -1;
            si.groupId = action.groupId;

            scheduleItems.add(si);
        }
    }

    /**
     * Removes expired overrides from the caller's list in place.
     */
    private void removeExpired(ArrayList<OverrideAction> allRequired) {
        Iterator<OverrideAction> iterator = allRequired.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isExpired()) {
                iterator.remove();
            }
        }
    }


    /// <summary>
    /// Get Valid Items
    /// </summary>
    private ArrayList<ScheduleItem> getValidItems() {
        // Every item is first marked inactive. Only items that pass the date filter, the geo check
        // and isValid end up active. Defaults and required items skip the date filter.
        LocalDateTime now = LocalDateTime.now();
        ArrayList<ScheduleItem> validItems = new ArrayList<>();

        for (ScheduleItem si : scheduleItems) {
            // Mark as not active.
            si.setActive(false);

            // Filter.
            if (!si.isDefault && !si.isRequired && (!now.isAfter(si.fromDate) || !now.isBefore(si.toDate))) {
                continue;
            }

            // Test for geoAware scheduling.
            try {
                if (!si.isGeoMatch()) {
                    continue;
                }
            } catch (JSONException e) {
                Logger.tag(tag).error("parseSchedule: Invalid GeoJSON. e = ", e.getMessage());
                // Invalid GeoJSON drops only this item from the list.
                continue;
            }

            // Scheduled
            si.isScheduled = true;

            // Is this item valid?
            if (isValid(si)) {
                // Mark as active.
                si.setActive(true);

                // Add to the list.
                validItems.add(si);
            }
        }

        return validItems;
    }

    private void addAdExchangeItem(ArrayList<ScheduleItem> validItems) {
        exchange.configure();

        // An exchange item is added only when the share is above 0 and resolveSpot returns an
        // item.
        if (exchange.getShareOfVoice() > 0) {
            ScheduleItem adScheduleItem = exchange.resolveSpot();
            if (adScheduleItem != null) {
                Logger.tag(tag).info("Resolved adspace exchange schedule item - sov: %s, duration: %s", adScheduleItem.shareOfVoice, adScheduleItem.duration);
                validItems.add(adScheduleItem);
            }
        }
    }

    /// <summary>
    /// Interleave the prioritised and unprioritised items.
    /// </summary>
    private ArrayList<ScheduleItem> interleave(ArrayList<ScheduleItem> validItems) {
        // Get the prioritised and regular items from this collection.
        ArrayList<ScheduleItem> prioritised = selectPrioritised(validItems);
        ArrayList<ScheduleItem> regular = selectRegular(validItems);

        // If we have no prioritised layouts, then just return the regular (which may be empty).
        if (prioritised.size() <= 0) {
            return regular;
        }

        // Prepare the default
        if (regular.size() <= 0) {
            // Use the default (which will be the splash screen if there isn't one)
            regular = new ArrayList<>();
            regular.add(findDefault(validItems));
        }

        // Prioritised and Unprioritised
        // We will use the 3600 seconds per hour approach.

        ArrayList<ScheduleItem> interleaved = new ArrayList<>();
        // The budget is one hour of playback. Prioritised items are played round robin until each
        // reaches its share. Every prioritised item has a share above 0, so each is played at
        // least once and prioritisedFilled is never empty. For example, one item with share 120
        // and duration 30 plays four times, leaving 3480 seconds.
        int secondsAvailable = 3600;
        boolean hasFilled = false;
        int pIndex = 0;

        // Fill the prioritised items.
        ArrayList<ScheduleItem> prioritisedFilled = new ArrayList<>();

        // Fill in the prioritised items where we can
        while (!hasFilled) {
            // Whether all items are filled is only checked on wrap around, so the loop ends one
            // full pass after the last share fills.
            if (pIndex >= prioritised.size()) {
                boolean allFilled = true;
                for (ScheduleItem item : prioritised) {
                    if (!item.isShareFilled()) {
                        allFilled = false;
                        break;
                    }
                }

                if (allFilled) {
                    hasFilled = true;
                }

                // Wrap around
                pIndex = 0;
            }

            // Get the prioritised item
            ScheduleItem si = prioritised.get(pIndex);

            if (!si.isShareFilled()) {
                int duration = si.getDuration(getContext());

                si.addPlayed(duration);

                // Update the seconds available
                secondsAvailable -= duration;

                // Add to our prioritised list.
                prioritisedFilled.add(si);
            }

            pIndex++;
        }

        // If we have no seconds available, then just return all of the prioritised
        // items we have.
        if (secondsAvailable <= 0) {
            // This returns each prioritised item once, not the repeated fill list.
            return prioritised;
        }

        // Fill the unprioritised items.
        ArrayList<ScheduleItem> unprioritisedFilled = new ArrayList<>();
        int uIndex = 0;
        // Regular items are played round robin until the budget is spent, and the last one may run
        // over. With 3480 seconds left and 60 second layouts that is 58 entries. The loop runs at
        // least once, so unprioritisedFilled is never empty.
        while (secondsAvailable > 0) {
            if (uIndex >= regular.size()) {
                uIndex = 0;
            }

            // Get the unprioritised item
            ScheduleItem si = regular.get(uIndex);

            // Used the duration
            secondsAvailable -= si.getDuration(getContext());

            // Add to our list
            unprioritisedFilled.add(si);

            uIndex++;
        }

        // We know we've got some available seconds.
        int totals = Math.max(prioritisedFilled.size(), unprioritisedFilled.size());

        // Compose the interleaved list
        int slotsBetweenUn = (int) Math.ceil(((double) totals * 1.0) / unprioritisedFilled.size());
        int slotsBetweenP = (int) Math.floor(((double) totals * 1.0) / prioritisedFilled.size());

        int unPrioritisedIndex = 0;
        int prioritisedIndex = 0;

        for (int i = 0; i < totals; i++) {
            // Take the unprioritised items at the 'every' interval
            if (i % slotsBetweenUn == 0) {
                if (unPrioritisedIndex >= unprioritisedFilled.size()) {
                    unPrioritisedIndex = 0;
                }

                interleaved.add(unprioritisedFilled.get(unPrioritisedIndex));
                unPrioritisedIndex++;
            }

            // Add the next prioritised item at the next interval until you run out
            if (i % slotsBetweenP == 0 && prioritisedIndex < prioritisedFilled.size()) {
                interleaved.add(prioritisedFilled.get(prioritisedIndex));
                prioritisedIndex++;
            }
        }

        return interleaved;
    }

    /// <summary>
    /// Assess the Schedule
    /// </summary>
    public void assessSchedule(ArrayList<ScheduleItem> existingItems, ArrayList<ScheduleItem> existingOverlays, ArrayList<OverrideAction> overrides, int currentLayoutId) {

        // Remmeber when "Now" was
        LocalDateTime now = LocalDateTime.now();

        // isValid reads this field to skip the check on the playing layout.
        this.currentLayoutId = currentLayoutId;

        LocalDateTime nextEvent = null;

        try {
            ArrayList<ScheduleItem> newItems = new ArrayList<>();
            ArrayList<ScheduleItem> overlays = new ArrayList<>();

            // Changed is used to flag something has changed as a result of this call
            boolean changed = false;

            // Cleared when one of the global dependents is not valid
            boolean globalDependentsValid = true;

            // In status 3 we only show the splash screen
            if (XmdsClient.getStatus(getContext()) == 3) {
                // Status 3 skips loading, overrides and validation. Commands from the previous
                // load are still processed below.
                newItems.add(ScheduleItem.createSplash());

                // Force change
                changed = true;
            } else {
                try {
                    // Load the schedule. (throws ConnectionException if previous schedule invalid)
                    loadFromFile();
                } catch (ConnectionException e) {

                    //handle exception and carry on playing previous schedule
                    scheduleItems.clear();
                    scheduleItems.addAll(existingItems);
                    // Previous overlays are pooled with the items and go through selection again.
                    scheduleItems.addAll(existingOverlays);
                    Logger.tag(tag).error("Reused the existing schedule of %s items after invalid schedule exception", scheduleItems.size());
                }

                // Remove expired overrides and add the remaining ones as required layouts
                if (overrides.size() > 0) {
                    removeExpired(overrides);
                    addRequiredLayouts(overrides);
                }

                // Test the Schedule Global Dependents
                if (globalDependents.size() > 0) {
                    for (String filePath : globalDependents) {
                        if (!FileManager.getInstance(getContext()).isFileValid(getContext(), filePath)) {
                            // An invalid global dependent does not change the lists. It is passed
                            // on as a flag in the change event.
                            globalDependentsValid = false;
                            break;
                        }
                    }
                }

                // Always flag a change if one of the existing items is the splash screen
                for (ScheduleItem item : existingItems) {
                    // layoutId 0 is the splash item, so leaving splash always posts a change.
                    if (item.layoutId == 0) {
                        changed = true;
                        break;
                    }
                }

                if (scheduleItems.size() == 0) {
                    newItems.add(ScheduleItem.createSplash());

                    changed = true;
                } else {
                    // At this point we have a "schedule" that contains (in theory) items that are in date
                    ArrayList<ScheduleItem> validItems = getValidItems();

                    // Find the next schedule change.
                    nextEvent = findNextChange(scheduleItems);

                    // Find the default and assign it
                    ScheduleItem newDefault = findDefault(validItems);

                    // The default change event is posted only when the cache key differs.
                    if (currentDefault == null || !currentDefault.equals(newDefault)) {
                        currentDefault = newDefault;
                        de.greenrobot.event.EventBus.getDefault().post(new ScheduleDefaultChangeNotifyEvent(currentDefault));
                    }

                    // Add adSpace
                    if (AppSettings.isAdspaceEnabled() && exchange != null) {
                        exchange.setActive(true);
                        addAdExchangeItem(validItems);
                    } else if (exchange != null) {
                        exchange.setActive(false);
                    }

                    // Overlays
                    overlays = selectOverlays(validItems);
                    // Required items
                    newItems = selectRequired(validItems);

                    // When required items exist they replace the normal rotation, and the next
                    // check comes from the clock instead of the schedule.
                    if (newItems.size() <= 0) {
                        // Interleave the prioritised with the non-prioritised.
                        newItems = interleave(validItems);
                    } else {
                        nextEvent = LocalDateTime.now().plusSeconds(10);
                    }
                }

                // If we didn't get a changed from the above checks, compare the schedules
                if (!changed) {
                    // The comparison ignores order, so a reordered list alone posts no change.
                    if (!sameItems(existingItems, newItems)) {
                        changed = true;
                    }

                    if (!sameItems(existingOverlays, overlays)) {
                        changed = true;
                    }
                }
            }

            if (changed) {
                Logger.tag(tag).info("Schedules are different - will post ScheduleChangeNotifyEvent");

                // Post the on-change notification.
                ScheduleChangeNotifyEvent sce = new ScheduleChangeNotifyEvent(newItems, overlays, scheduleItems, !globalDependentsValid);
                de.greenrobot.event.EventBus.getDefault().post(sce);
            }

            if (nextEvent == null || nextEvent.isAfter(now.plusMinutes(15))) {
                // No next event, or it is too far ahead: check again sooner
                nextEvent = now.plusMinutes(5);
            }

            // Parse the scheduled commands
            for (ScheduledCommand command : this.commands) {
                // Executed flags live on the command objects, which each load rebuilds.
                if (command.executed) {
                    continue;
                }

                // Ignore commands scheduled before the cut-off.
                if (!command.date.isBefore(now.minusMinutes(1))) {

                    if (command.date.isBefore(now.plusSeconds(10))) {
                        try {
                            // Due before the look-ahead limit, so execute it now
                            ShellCommand shellCommand = new ShellCommand(getContext(), AppSettings.getCommand(command.code));

                            ErrorReporter.execute(shellCommand);

                            // Mark as executed
                            command.executed = true;
                        } catch (NoSuchElementException e) {
                            // Only NoSuchElementException is caught here; any other exception
                            // reaches the outer catch, which replaces nextEvent.
                            ErrorReporter.report(new LogEntry(this.getContext(), LogEntry.TYPE_ERROR, "ScheduleManager - assessSchedule", "Unable to run command with code: " + command.code + ". " + e.getMessage()));
                        }
                    } else if (command.date.isBefore(nextEvent)) {
                        // A pending command can pull the next check earlier than the schedule
                        // would.
                        nextEvent = command.date;
                    }
                }
            }
        } catch (Exception ex) {
            // Exception, so set to something retryable
            nextEvent = LocalDateTime.now().plusSeconds(10);
        }

        // Protect against a handlerDateTime in the past
        if (nextEvent.isBefore(now)) {
            nextEvent = now.plusMinutes(5);
        }

        // Set the alarm for when the next schedule check needs to be
        ScheduleChangeReceiver.setAlarm(getContext(), nextEvent);

        // Post the event
        de.greenrobot.event.EventBus.getDefault().post(new NextScheduleCheckEvent(nextEvent));
    }
}

/*
 * Reads the cached schedule.xml into shared lists of schedule items, commands, actions and global
 * dependants, then filters and orders those items into what should play. loadFromFile fills the
 * lists, and addLayoutItems appends manual layouts to the same scheduleItems list. getValidItems
 * then drops items by date window, hourly play count, geofence and file-cache state. The selectors
 * keep the top-priority group in each category: normals, interrupts, sync events and overlays.
 * resolvePlaylist interleaves share-of-voice interrupts, optionally including the adspace spot
 * from resolveAdspaceItem, with normal items to fill about an hour, and groupCyclePlayback nests
 * cycle-playback groups under their first member.
 */
package app.display;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;

import com.cocoahero.android.geojson.Point;
import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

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

import b5.Command2;
import c5.LogEvent;
import d5.LayoutInfo;
import e5.ScheduleException;
import f5.Action;
import g5.Logger;
import j5.GeoFence;
import cms.task.AppSettings;
import cms.task.ErrorReporter;
import x4.AdspaceExchange;

/**
 * Holds one parsed schedule in public mutable lists. The instance methods read and rewrite these
 * lists and currentLayoutId, while the static methods work only on the list passed to them.
 */
public final class ScheduleManager {

    public final Context context;
    /**
     * Every date attribute (layout fromdt/todt, command date, action dates) must match this exact
     * pattern. Otherwise Joda throws IllegalArgumentException, which loadFromFile catches, halting
     * the load at that element.
     */
    public final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    public final AdspaceExchange adspaceExchange;
    public final ArrayList<ScheduleItem> scheduleItems = new ArrayList<>();
    public final ArrayList<Command2> commands = new ArrayList<>();
    public final ArrayList<Action> actions = new ArrayList<>();
    /**
     * Cleared only when a dependants element is read, so a schedule without one keeps the previous
     * load's entries.
     */
    public final ArrayList<String> globalDependants = new ArrayList<>();

    /**
     * Keyed by the item's version (the scheduleid attribute). getValidItems compares that count
     * against index, which holds maxPlaysPerHour.
     */
    public final DailyCounterCache playCountTracker;
    public ScheduleItem defaultItem;
    /**
     * The layout whose cache checks getValidItems skips unless developer mode is on; 0 until a
     * caller sets it.
     */
    public int currentLayoutId = 0;

    // region Factory

    public ScheduleManager(Context context, AdspaceExchange adspaceExchange, DailyCounterCache playCountTracker, ScheduleItem defaultItem)
    {
        this.context = context;
        this.adspaceExchange = adspaceExchange;
        this.playCountTracker = playCountTracker;
        this.defaultItem = defaultItem;
    }

    // endregion

    public ScheduleItem parseScheduleItem(String tagName, Element childElement)
    {
        // Builds one item from a layout, default or overlay element; the tagName decides which
        // attribute set is read.
        ScheduleItem scheduleItem = new ScheduleItem();
        scheduleItem.type = tagName;
        // A missing or non-numeric file attribute throws NumberFormatException up to loadFromFile;
        // e.g. file="42" gives fileName "42.xlf".
        scheduleItem.layoutId = Integer.parseInt(childElement.getAttribute("file"));
        scheduleItem.fileName = scheduleItem.layoutId + ".xlf";
        scheduleItem.isSaved = false;
        // Only default elements become active. Active items pass getValidItems regardless of
        // dates, and resolvePlaylist uses the first one as filler.
        scheduleItem.isActive = scheduleItem.type.equals("default");

        //
        // Dependents (if exists)
        //
        String dependents = childElement.getAttribute("dependents");
        if (!(Strings.isNullOrEmpty(dependents)))
        {
            // Split on commas with no trimming, so "12,13" gives ["12","13"] and "12, 13" keeps
            // the leading space on the second id.
            String[] dependentList = dependents.split(",");
            scheduleItem.items = new ArrayList<>(Arrays.asList(dependentList));
        }
        else
        {
            scheduleItem.items = new ArrayList<>();
        }

        // Overlay children arrive with tagName "overlays" because loadFromFile passes the
        // container's tag, not the child's.
        if (tagName.equals("layout") || tagName.equals("overlays"))
        {
            scheduleItem.startTime = dateFormat.parseLocalDateTime(childElement.getAttribute("fromdt"));
            scheduleItem.endTime = dateFormat.parseLocalDateTime(childElement.getAttribute("todt"));
            scheduleItem.priority = Integer.parseInt(childElement.getAttribute("priority"));
            scheduleItem.version = Integer.parseInt(childElement.getAttribute("scheduleid"));
            // useSuffix routes an item to selectOverlayItems; every other selector and both
            // resolvePlaylist pools skip it.
            scheduleItem.useSuffix = tagName.equals("overlays");
            // Items flagged by syncEvent="1" are kept only by selectSyncEventItems, and
            // resolvePlaylist excludes them unless sync events are allowed.
            scheduleItem.loaded = childElement.getAttribute("syncEvent").equals("1");

            if (childElement.hasAttribute("shareOfVoice")) {
                // count is the number of seconds an interrupt must accumulate in resolvePlaylist.
                // A bad value here is not caught locally and aborts the load.
                scheduleItem.count = Integer.parseInt(childElement.getAttribute("shareOfVoice"));
            }

            if (childElement.hasAttribute("duration")) {
                scheduleItem.timeoutSeconds = Integer.parseInt(childElement.getAttribute("duration"));
            }

            // Both attributes must be present; otherwise geoAware and geoKey keep their defaults.
            if (childElement.hasAttribute("isGeoAware") && childElement.hasAttribute("geoLocation")) {
                scheduleItem.geoAware = Integer.parseInt(childElement.getAttribute("isGeoAware")) == 1;
                scheduleItem.geoKey = childElement.getAttribute("geoLocation");
            }

            if (childElement.hasAttribute("cyclePlayback")) {

                // Fields are assigned in order, so if playCount fails to parse, pending and label
                // are already set and only depth keeps its default.
                try {

                    scheduleItem.pending = Integer.parseInt(childElement.getAttribute("cyclePlayback")) == 1;
                    scheduleItem.label = childElement.getAttribute("groupKey");
                    scheduleItem.depth = Integer.parseInt(childElement.getAttribute("playCount"));
                }
                catch (NumberFormatException ignored) {
                    Logger.tag("XFA:ScheduleManager")
                            .debug("getScheduleItemFromElement: invalid cycle playback configuration.");
                }
            }

            if (childElement.hasAttribute("maxPlaysPerHour")) {

                try {

                    // Stored in index. getValidItems skips the item once the tracker's count for
                    // its version reaches this value, and 0 or absent disables the cap.
                    scheduleItem.index = Integer.parseInt(childElement.getAttribute("maxPlaysPerHour"));
                }
                catch (NumberFormatException ignored) {
                    Logger.tag("XFA:ScheduleManager").debug("getScheduleItemFromElement: invalid maxPlaysPerHour.");
                }
            }
        }
        else
        {
            //
            // The default layout gets a fixed date range and priority 0
            //
            scheduleItem.startTime = dateFormat.parseLocalDateTime("2000-01-01 00:00:00");
            // These fixed dates do not gate default items, because isActive alone keeps them in
            // getValidItems.
            scheduleItem.endTime = dateFormat.parseLocalDateTime("2020-01-01 00:00:00");
            scheduleItem.priority = 0;
            // Default items carry no scheduleid, so their version is -1.
            scheduleItem.version = - 1;
            scheduleItem.useSuffix = false;
        }

        //
        // Parse Dependents
        //
        NodeList scheduleItemChildren = childElement.getChildNodes();
        // Child dependents elements add ids after any from the attribute; each element's text is
        // one media id, and duplicates are kept.
        for (int k = 0; k < scheduleItemChildren.getLength(); k++)
        {
            Node scheduleItemNode = scheduleItemChildren.item(k);
            if (scheduleItemNode instanceof Element)
            {
                Element scheduleItemChild = (Element)scheduleItemNode;
                if (scheduleItemChild.getNodeName().equals("dependents"))
                {
                    NodeList dependentNodes = scheduleItemChild.getChildNodes();
                    for (int dependentCount = 0; dependentCount < dependentNodes.getLength(); dependentCount++)
                    {
                        Node dependentNode = dependentNodes.item(dependentCount);
                        if (dependentNode instanceof Element)
                        {
                            String mediaId = dependentNode.getTextContent();
                            scheduleItem.items.add(mediaId);
                        }
                    }
                }
            }
        }

        return scheduleItem;
    }

    /**
     * Rebuilds the lists from schedule.xml. A missing file is reported and leaves the lists empty.
     * Invalid XML is reported and rethrown as ScheduleException. Any other failure is reported and
     * swallowed, keeping whatever was added before it.
     */
    public void loadFromFile() throws ScheduleException
    {
        try
        {
            // Clearing first means a failed load never leaves the previous schedule's items,
            // commands or actions in place.
            scheduleItems.clear();
            commands.clear();
            actions.clear();

            FileInputStream fileInputStream = FileCache.getInstance(getAppContext()).openFile(getAppContext(), "schedule.xml");
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            Document document = documentBuilder.parse(new InputSource(fileInputStream));
            Element rootElement = document.getDocumentElement();
            NodeList nodes = rootElement.getChildNodes();
            // Only element children are read; text nodes are skipped and unknown tags fall through
            // the switch.
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Node node = nodes.item(i);
                if (node instanceof Element)
                {
                    final Element childElement = (Element)node;
                    String tagName = childElement.getTagName();

                    switch (tagName)
                    {
                        case "layout":
                        case "default":
                            scheduleItems.add(parseScheduleItem(tagName, childElement));
                            break;
                        case "dependants":

                            // Errors here are caught locally, so a bad dependants section does not
                            // stop later elements from loading.
                            try
                            {
                                globalDependants.clear();
                                NodeList globalDependantNodes = childElement.getChildNodes();
                                for (int globalDependantCount = 0; globalDependantCount < globalDependantNodes.getLength(); globalDependantCount++)
                                {
                                    Node globalDependantNode = globalDependantNodes.item(globalDependantCount);
                                    if (globalDependantNode instanceof Element)
                                    {
                                        globalDependants.add(globalDependantNode.getTextContent());
                                    }
                                }
                            }
                            catch (Exception ex) {
                                ErrorReporter.report(new LogEvent(getAppContext(), 1,
                                        "ScheduleManager - loadFromFile", String.format("Unable to parse global dependants. Ex = %s", ex.getMessage())), true);
                            }
                            break;
                        case "command":

                            Command2 command = new Command2();
                            command.code = childElement.getAttribute("code");
                            // An unparseable command date escapes to the generic catch below, so
                            // no later element is read.
                            command.date = dateFormat.parseLocalDateTime(childElement.getAttribute("date"));
                            commands.add(command);
                            break;

                        // The overlays element is a container, and each element child becomes its
                        // own overlay item.
                        case "overlays":
                            NodeList overlayNodes = childElement.getChildNodes();
                            for (int j = 0; j < overlayNodes.getLength(); j++)
                            {
                                Node overlayNode = overlayNodes.item(j);
                                if (overlayNode instanceof Element)
                                {
                                    final Element overlayElement = (Element)overlayNode;
                                    scheduleItems.add(parseScheduleItem(tagName, overlayElement));
                                }
                            }
                            break;
                        case "actions":
                            loadActions(childElement.getChildNodes());
                            break;
                    }
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // Not rethrown, so callers cannot tell an undownloaded schedule from an empty one
            // except by the lists.
            ErrorReporter.report(new LogEvent(getAppContext(), 2, "XFA:ScheduleManager", "The Schedule has not been downloaded yet."), true);
        }
        catch (SAXParseException e)
        {
            ErrorReporter.report(new LogEvent(getAppContext(), 1, "XFA:ScheduleManager", "The Schedule has been downloaded, but it is invalid. E = " + e.getMessage()), true);
            // Only malformed XML reaches the caller as an exception.
            throw new ScheduleException();
        }
        catch (Exception ex)
        {
            // Number and date format errors land here and are only reported; items parsed before
            // the failure stay in the lists.
            ErrorReporter.report(new LogEvent(getAppContext(), "XFA:ScheduleManager", ex.getMessage()), true);
        }
    }


    /**
     * Appends non-excluded manual layouts to scheduleItems; call it after loadFromFile, which
     * clears that list. They are saved, so getValidItems keeps them regardless of dates unless
     * useSuffix is set.
     */
    public void addLayoutItems(ArrayList<LayoutInfo> layouts) {
        //
        // Now add any manual layouts
        //
        for (LayoutInfo layout: layouts) {

            if (layout.excluded) {
                continue;
            }

            ScheduleItem scheduleItem = new ScheduleItem();
            scheduleItem.type = "layout";
            scheduleItem.layoutId = layout.layoutId;
            scheduleItem.fileName = scheduleItem.layoutId + ".xlf";
            scheduleItem.startTime = layout.period.s(1);
            // The end is one day after layout.period.
            scheduleItem.endTime = layout.period.plusDays(1);
            scheduleItem.priority = 0;
            // isSaved keeps this item out of the interrupt, normal and sync-event pools, and among
            // overlays it takes precedence over priority.
            scheduleItem.isSaved = true;
            scheduleItem.version = -1;
            scheduleItem.tag = layout.tag;
            scheduleItem.useSuffix = layout.useSuffix;

            scheduleItems.add(scheduleItem);
        }
    }

    /**
     * Adds to actions only the elements active now at the highest priority seen. Because
     * highestValidPriority starts at 0, negative priorities are never added, and priority-0
     * actions append to whatever actions already holds.
     */
    public void loadActions(NodeList nodeList)
    {
        int highestValidPriority = 0;
        LocalDateTime now = new LocalDateTime();
        for (int k = 0; k < nodeList.getLength(); k++)
        {
            Node node = nodeList.item(k);
            if (node instanceof Element)
            {
                try
                {

                    Element actionEl = (Element) node;

                    LocalDateTime fromDt = dateFormat.parseLocalDateTime(actionEl.getAttribute("fromdt"));
                    LocalDateTime toDt = dateFormat.parseLocalDateTime(actionEl.getAttribute("todt"));
                    int priority = Integer.parseInt(actionEl.getAttribute("priority"));

                    // Both bounds are exclusive, so an action is not active at exactly its fromdt
                    // or todt.
                    if (now.isAfter(fromDt) && now.isBefore(toDt)) {

                        if (actionEl.hasAttribute("isGeoAware") && actionEl.hasAttribute("geoLocation")) {

                            boolean isGeoAware = Integer.parseInt(actionEl.getAttribute("isGeoAware")) == 1;
                            String geoLocation = actionEl.getAttribute("geoLocation");

                            if (isGeoAware) {

                                // A geo-aware action is dropped while no location fix is ready or
                                // its geoLocation is empty.
                                if (!SyncState.locationReady || Strings.isNullOrEmpty(geoLocation)) {
                                    continue;
                                }

                                Location location = SyncState.location;
                                // The fence test uses the current fix's latitude, longitude and
                                // altitude against the geoLocation string.
                                Point p = new Point(location.getLatitude(), location.getLongitude(), location.getAltitude());

                                if (!GeoFence.contains(p, geoLocation)) {
                                    continue;
                                }
                            }
                        }


                        // Priorities active now of 0, 2, 2, 1 give: the 0 is added, the first 2
                        // clears and replaces it, the second 2 is added, and the 1 is skipped,
                        // leaving two actions.
                        if (priority > highestValidPriority) {
                            actions.clear();
                            highestValidPriority = priority;
                        }

                        if (priority == highestValidPriority) {
                            actions.add(Action.fromElement(actionEl));
                        }
                    }
                }
                catch (Exception ex)
                {
                    // A parse failure skips only this node; the remaining actions are still
                    // considered.
                    Logger.tag("XFA:ScheduleManager").debug("loadFromFile: failed to create action from node, e = %s", ex.getMessage());
                }
            }
        }
    }

    public ArrayList<ScheduleItem> getValidItems()
    {
        LocalDateTime now = new LocalDateTime();

        ArrayList<ScheduleItem> validItems = new ArrayList<>();

        for (ScheduleItem scheduleItem : scheduleItems) {

            // Reset on every call, so items dropped this time are never left marked cacheable from
            // an earlier pass.
            scheduleItem.cacheable = false;

            //
            // Ensure the Default Layout is ALWAYS in the Items
            //
            boolean valid = scheduleItem.isActive ||
                    (scheduleItem.isSaved && !scheduleItem.useSuffix) ||
                    (now.isAfter(scheduleItem.startTime) && now.isBefore(scheduleItem.endTime));

                if (!valid) {
                    continue;
                }

                // With maxPlaysPerHour 4 and a tracked count of 4 for the item's version, the item
                // is skipped for this pass.
                if (scheduleItem.index > 0 &&
                        playCountTracker.getCount(scheduleItem.version) >= scheduleItem.index) {
                    Logger.tag("XFA:ScheduleManager").info("parseSchedule: hourly play count met");
                    continue;
                }

                //
                // If the schedule item is geo-fenced and not in the required geofence then ensure it is EXCLUDED
                //
                try
                {
                    // Geo checks throw JSONException on a bad fence, which excludes the item
                    // instead of failing the whole list.
                    if (!scheduleItem.isInGeoFence())
                    {
                        continue;
                    }
                }
                catch (JSONException e)
                {
                    Logger.tag("XFA:ScheduleManager").debug("parseSchedule: Invalid GeoJSON. e = ", e.getMessage());
                    continue;
                }

                // Set on every item that passes the date, count and geo checks, even if the file
                // checks below then drop it. latestValidDate reads this flag.
                scheduleItem.isDirty = true;

                // The layout now showing bypasses the cache checks, so it is not pulled off screen
                // mid-play; developer mode forces the checks anyway.
                if (AppSettings.developerMode || scheduleItem.layoutId != currentLayoutId) {

                    // The layout file must be valid in the cache, and then every dependent must be
                    // too; the first invalid one stops the loop.
                    if (FileCache.getInstance(getAppContext()).isValid(getAppContext(), scheduleItem.fileName)) {

                        if (scheduleItem.items != null) {

                            for (String mediaId : scheduleItem.items) {

                                // if even one is not valid we are stopping the process
                                if (!FileCache.getInstance(getAppContext()).isValid(getAppContext(), mediaId))
                                {
                                    Logger.tag("XFA:ScheduleManager").debug("isValid: scheduleId %s, dependent %s is not valid", scheduleItem.version, mediaId);
                                    valid = false;
                                    break;
                                }
                            }
                        }

                    } else {
                        Logger.tag("XFA:ScheduleManager").debug("isValid: scheduleId %s, %s is not valid", scheduleItem.version, scheduleItem.fileName);
                        valid = false;
                    }
                }
                else {
                    Logger.tag("XFA:ScheduleManager").debug("isValid: scheduleId %s, skipping validity check on current layout: %s", scheduleItem.version, currentLayoutId);
                }

                if (valid) {
                    scheduleItem.cacheable = true;
                    validItems.add(scheduleItem);
                }
            }

        return validItems;
    }

    /**
     * Returns a synthetic adspace exchange item when the exchange reports a positive shareOfVoice,
     * otherwise null. It first clears stale ads and may reconfigure the exchange, which can change
     * shareOfVoice before it is read.
     */
    public ScheduleItem resolveAdspaceItem() {

        if (adspaceExchange.fillDate.isBefore(new LocalDateTime().p()) && adspaceExchange.ads.size() > 0) {

            Logger.tag("AdspaceExchangeManager").warn("configure: clearing ads as last fill date is too old");
            adspaceExchange.ads.clear();
        }

        // Reconfiguration is considered only when no ads remain or shareOfVoice is not positive,
        // and it runs only if fillDate is before the threshold computed below.
        if ((adspaceExchange.ads.size() > 0) && adspaceExchange.shareOfVoice > 0) {
            Logger.tag("AdspaceExchangeManager").info("configure: we do not need to configure this time around");
        }
        else {

            LocalDateTime now = new LocalDateTime();
            LocalDateTime dayBeforeYesterday = now.r(3);

            //
            // Reconfigure if the last fill date is too old.
            //
            if (adspaceExchange.fillDate.isBefore(dayBeforeYesterday)) {
                adspaceExchange.configure(true);
            }
        }

        if (adspaceExchange.shareOfVoice > 0) {

            Logger.tag("AdspaceExchangeManager").info("resolveSpot: shareOfVoice: %s", adspaceExchange.shareOfVoice);

            int shareOfVoice = adspaceExchange.shareOfVoice;
            ScheduleItem spot;
            if (shareOfVoice <= 0) {
                spot = null;
            } else {
                int spotDuration = adspaceExchange.spotDuration;
                // The spot's count is the exchange's shareOfVoice and its timeout is the
                // exchange's spotDuration. resolvePlaylist uses it as an extra interrupt.
                spot = new ScheduleItem();
                spot.isAdspaceExchange = true;
                spot.type = "layout";
                spot.layoutId = -1;
                spot.version = -1;
                spot.fileName = "axe";
                spot.isSaved = false;
                spot.useSuffix = false;
                spot.priority = 0;
                spot.isActive = false;
                spot.isDirty = true;
                spot.timeoutSeconds = spotDuration;
                spot.count = shareOfVoice;
                spot.startTime = new LocalDateTime().H(0, 0);
                spot.endTime = new LocalDateTime().H(0, 0).plusDays(1);
                spot.geoAware = false;
                spot.geoKey = null;
                // Marked cacheable directly, since the spot never passes through getValidItems.
                spot.cacheable = true;
            }

            if (spot != null) {
                Logger.tag("XFA:ScheduleManager").info("Resolved adspace exchange schedule item - sov: %s, duration: %s", spot.count, spot.timeoutSeconds);
                return spot;
            }
        }

        return null;
    }

    /**
     * Builds roughly one hour of playback. It picks the top-priority interrupts (items with a
     * count) and normals (without one), fills the interrupts' second targets first, then pads with
     * normals and interleaves both lists.
     */
    public ArrayList<ScheduleItem> resolvePlaylist(ArrayList<ScheduleItem> scheduleItems, ScheduleItem defaultOutAtSpot) {

        // region Interrupts

        int i;
        int highestPrioritySoFar = 0;

        //
        // Interrupts
        //
        ArrayList<ScheduleItem> interrupts = new ArrayList<>();
        for (ScheduleItem item : scheduleItems) {

            // Overlays, active and saved items are never interrupts; only items with a count are.
            if (item.useSuffix
                    || item.isActive
                    || item.isSaved
                    || !item.hasCount()) {
                continue;
            }

            // Higher Priority
            if (item.priority > highestPrioritySoFar) {
                interrupts.clear();
                highestPrioritySoFar = item.priority;
            }
            if (item.priority == highestPrioritySoFar) {
                // sequence is the 1-based position within the chosen priority group, renumbered
                // whenever a higher priority clears the list.
                item.sequence = interrupts.size() + 1;
                interrupts.add(item);
            }
        }

        // Reset so the normal pool picks its own top priority independently of the interrupts.
        highestPrioritySoFar = 0;

        // endregion

        // region Normal

        //
        // Normal
        //
        boolean isArm = AppSettings.allowsSyncEvents();
        ArrayList<ScheduleItem> normals = new ArrayList<>();
        for (ScheduleItem item : scheduleItems) {

            // Sync-event items join normals only when AppSettings allows sync events; otherwise
            // selectSyncEventItems is their only path.
            if (item.useSuffix
                    || item.isActive
                    || item.hasCount()
                    || item.isSaved
                    || (item.loaded && !isArm)) {
                continue;
            }

            // Higher Priority
            if (item.priority > highestPrioritySoFar) {
                normals.clear();
                highestPrioritySoFar = item.priority;
            }
            if (item.priority == highestPrioritySoFar) {
                item.sequence = normals.size() + 1;
                normals.add(item);
            }
        }

        // endregion

        if (defaultOutAtSpot != null) {

            // The spot's seconds are reduced by all interrupt seconds. With a spot count of 600
            // and interrupts of 200 and 100, 300 remain and the spot is added; at 600 or more, it
            // is dropped. The change is made on the caller's object.
            int interruptSov = 0;
            for (ScheduleItem interrupt: interrupts) {
                interruptSov += interrupt.count;
            }

            Logger.tag("XFA:ScheduleManager").info("resolveNormalAndInterrupts: reducing AXE SOV by total interrupt SOV: %s", interruptSov);

            defaultOutAtSpot.count -= interruptSov;

            if (defaultOutAtSpot.count > 0) {
                interrupts.add(defaultOutAtSpot);
            }
        }

        // With no interrupts, the normals list is returned unchanged and no hour is built.
        if (interrupts.size() <= 0) {
            return normals;
        }

        // Some filler is needed between interrupts, so the first active default item is used, or a
        // splash page if none exists.
        if (normals.size() <= 0) {

            normals = new ArrayList<>();

            boolean foundDefault = false;
            for (ScheduleItem item : scheduleItems) {

                if (item.isActive) {

                    normals.add(item);
                    foundDefault = true;
                    break;
                }
            }

            if (!foundDefault) {
                normals.add(ScheduleItem.newSplashPage());
            }
        }

        // each SOV will be seconds
        ArrayList<ScheduleItem> mainList = new ArrayList<>();
        ArrayList<ScheduleItem> interruptList = new ArrayList<>();
        ArrayList<ScheduleItem> normalList = new ArrayList<>();

        //
        // Try to fill the SOV interrupts first, these are always first.
        //
        int interruptTotalTime = 0;
        boolean finished = false;
        int counter = 0;
        // Round-robin over the interrupts, adding each one's timeout to its refCount until every
        // refCount reaches its count. With A (count 60, timeout 20) and B (count 30, timeout 30),
        // the list becomes A, B, A, A with a total of 110. refCount is not reset here, so earlier
        // progress carries over.
        while (!finished) {

            if (counter >= interrupts.size()) {

                counter = 0;

                boolean hasMetAllInterrupts = true;
                for (ScheduleItem interrupt: interrupts) {
                    if (!(interrupt.refCount >= interrupt.count)) {
                        hasMetAllInterrupts = false;
                        break;
                    }
                }

                if (hasMetAllInterrupts) {
                    finished = true;
                    continue;
                }
            }

            ScheduleItem interrupt = interrupts.get(counter);

            if (!(interrupt.refCount >= interrupt.count)) {

                int seconds = interrupt.getTimeout(getAppContext());
                interrupt.refCount += seconds;

                interruptTotalTime += seconds;
                interruptList.add(interrupt);
            }

            counter += 1;
        }

        if (interruptTotalTime >= 60 * 60) {
            // Interrupts alone fill the hour, so the distinct interrupt items are returned rather
            // than the expanded list.
            return interrupts;
        }

        //
        // Now fill the rest up to an hour
        //
        int counterTime = (60 * 60) - interruptTotalTime;
        counter = 0;
        while (counterTime > 0) {

            if (counter >= normals.size()) {
                counter = 0;
            }

            ScheduleItem normal = normals.get(counter);

            counterTime -= normal.getTimeout(getAppContext());
            normalList.add(normal);
            counter += 1;
        }

        int projectedTotalTime = 0;
        int counterNormal;
        int counterInterrupt = counterNormal = 0;
        // spotsTaken is how often a normal is placed and interruptsTaken is how often an interrupt
        // is placed. With 4 interrupts and 59 normals, the length is 59, spotsTaken is 1 and
        // interruptsTaken is 14, so interrupts follow the normals at i = 0, 14, 28 and 42.
        int normalsLength = Math.max(interruptList.size(), normalList.size());
        int spotsTaken = (int)Math.ceil((double)	normalsLength * 1.0 / normalList.size());
        int interruptsTaken = (int)Math.floor((double)normalsLength * 1.0 / interruptList.size());

        for (i = 0; i < normalsLength; i += 1) {

            if (i % spotsTaken == 0) {

                if (counterNormal >= normalList.size()) {
                    counterNormal = 0;
                }
                mainList.add(normalList.get(counterNormal));
                int timeout = normalList.get(counterNormal).timeoutSeconds;
                // The projected total uses timeoutSeconds directly, and any non-positive value
                // counts as 60 seconds.
                if (timeout <= 0) {
                    timeout = 60;
                }
                projectedTotalTime += timeout;
                counterNormal += 1;
            }
            if (i % interruptsTaken == 0) {

                if (counterInterrupt < interruptList.size()) {

                    mainList.add(interruptList.get(counterInterrupt));
                    int timeout = interruptList.get(counterInterrupt).timeoutSeconds;
                    if (timeout <= 0) {
                        timeout = 60;
                    }
                    counterInterrupt += 1;
                    projectedTotalTime += timeout;
                }
            }
        }

        // Normals continue from where the interleave stopped until the projected total reaches an
        // hour.
        while (projectedTotalTime < 60 * 60) {

            if (counterNormal >= normalList.size()) {
                counterNormal = 0;
            }

            mainList.add(normalList.get(counterNormal));
            int timeout = normalList.get(counterNormal).timeoutSeconds;

            if (timeout <= 0) {

                timeout = 60;
            }
            projectedTotalTime += timeout;
            counterNormal += 1;
        }

        return mainList;
    }

    /**
     * Keeps only sync-event items that are not overlays, active, saved or counted, at the highest
     * priority. As in the other selectors, negative priorities are never chosen because the
     * running maximum starts at 0.
     */
    public static ArrayList<ScheduleItem> selectSyncEventItems(ArrayList<ScheduleItem> scheduleItems) {

        int highestPrioritySoFar = 0;

        //
        // Normal
        //
        ArrayList<ScheduleItem> normals = new ArrayList<>();
        for (ScheduleItem item : scheduleItems) {

            if (item.useSuffix
                    || item.isActive
                    || item.hasCount()
                    || item.isSaved
                    || !item.loaded) {
                continue;
            }

            // Higher Priority
            if (item.priority > highestPrioritySoFar) {
                normals.clear();
                highestPrioritySoFar = item.priority;
            }
            if (item.priority == highestPrioritySoFar) {
                item.sequence = normals.size() + 1;
                normals.add(item);
            }
        }

        return normals;
    }

    /**
     * Picks unsaved overlays at the highest priority, but any saved overlay replaces that whole
     * list. Sequence numbers are assigned only to the priority-chosen overlays.
     */
    public static ArrayList<ScheduleItem> selectOverlayItems(ArrayList<ScheduleItem> scheduleItems) {

        int highestPrioritySoFar = 0;

        //
        // Get the highest priority overlay layouts
        // - Saved layouts always show
        //
        ArrayList<ScheduleItem> overlays = new ArrayList<>();
        ArrayList<ScheduleItem> savedLayouts = new ArrayList<>();
        for (ScheduleItem overlay : scheduleItems) {
            if (overlay.useSuffix) {
                if (overlay.isSaved) {
                    savedLayouts.add(overlay);
                } else {
                    if (overlay.priority > highestPrioritySoFar) {
                        overlays.clear();
                        highestPrioritySoFar = overlay.priority;
                    }
                    if (overlay.priority == highestPrioritySoFar) {
                        overlay.sequence = overlays.size() + 1;
                        overlays.add(overlay);
                    }
                }
            }
        }

        // Completely overwrite the normal overlays list if we have saved layouts with overlay suffix
        if (savedLayouts.size() > 0) {
            overlays = savedLayouts;
        }

        return overlays;
    }


    /**
     * Returns the earliest relevant boundary, starting from new LocalDateTime().v(). Items
     * starting over 50 days ago, ending over 50 days ahead, or already ended are skipped.
     */
    public static @NonNull LocalDateTime latestValidDate(ArrayList<ScheduleItem> scheduleItemList) {
        LocalDateTime now = new LocalDateTime();
        LocalDateTime latestValidDate = new LocalDateTime().v();
        for (ScheduleItem item : scheduleItemList) {

            boolean nearlyExpired = item.startTime.isBefore(new LocalDateTime().minusDays(50)) ||
                    item.endTime.isAfter(new LocalDateTime().plusDays(50));

            if (nearlyExpired || item.endTime.isBefore(now)) {
                continue;
            }

            //
            // Find the latest valid date for the schedule
            //
            if (item.isDirty && item.endTime.isBefore(latestValidDate)) {
                latestValidDate = item.endTime;
            } else if (!item.isDirty && item.startTime.isBefore(latestValidDate)) {
                latestValidDate = item.startTime;
            }
        }
        return latestValidDate;
    }


    /**
     * Items not in cycle playback stay in order. The first item of each label stands for its
     * group, and later items with that label move into the group's list instead of the flat list.
     * [A(g1), B, C(g1), D(g1)] gives [A, B], and A's children become an empty item followed by C
     * and D. Pending items need a non-null label, since Hashtable rejects null keys.
     */
    @NonNull
    public static ArrayList<ScheduleItem> groupCyclePlayback(@NonNull ArrayList<ScheduleItem> mainList) {

        // region Group

        Hashtable<String, ArrayList<ScheduleItem>> grouptable = new Hashtable<>();
        grouptable.put("flat", new ArrayList<ScheduleItem>());
        // Place the Item INSIDE its group
        for (ScheduleItem item : mainList) {

            // Children are rebuilt on every call, so repeated grouping does not stack earlier
            // children.
            item.children.clear();

            if (!item.pending) {

                grouptable.get("flat").add(item);
            }
            else {

                if (!grouptable.containsKey(item.label)) {
                    grouptable.get("flat").add(item);
                    grouptable.put(item.label, new ArrayList<ScheduleItem>());
                }
                else {
                    grouptable.get(item.label).add(item);
                }
            }
        }

        for (ScheduleItem item: grouptable.get("flat")) {

            if (item.pending) {

                item.children.add(new ScheduleItem());
                item.children.addAll(grouptable.get(item.label));
            }
        }

        // endregion

        return grouptable.get("flat");
    }

    /**
     * The application context is used for the file cache, error events and item timeouts.
     */
    @NonNull
    public Context getAppContext() {

        return this.context.getApplicationContext();
    }
}

/*
 * Runs one collection from the CMS on a background thread each time the service is started, and
 * skips a start that arrives while a collection is running. collect registers the display and
 * stores the settings and commands it returns. It then downloads required files that are missing
 * or fail their checksum, saves the schedule and reports the media inventory. Once past the
 * address check, logs and stats are sent whatever the outcome. Only a collection that gets through
 * the inventory posts ScheduleCheckEvent.
 */
package uk.org.galrivio.xmds;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilderFactory;

import de.greenrobot.event.EventBus;
import h.a.a.faults.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import signage.player.common.events.ScheduleCheckEvent;
import signage.player.common.events.XmrReconfigureEvent;
import uk.org.galrivio.player.FileManager;

/**
 * One collection from the CMS: register the display and keep the settings the CMS gives it, get
 * the required files and download those missing or changed (by checksum) into the library, write
 * the schedule, report the media inventory, send logs and stats, and ask the display to assess its
 * schedule.
 */
public class XmdsService extends Service {

    private static final String logTag = "XmdsService";
    /**
     * Files are fetched 1 MiB per GetFile call. For example, a 2.5 MiB file takes three calls, and
     * the last one asks for 0.5 MiB.
     */
    private static final long CHUNK_SIZE = 1024 * 1024;
    /**
     * Shared by every start of the service, so a start during a collection launches no second
     * thread. The worker's finally block clears it.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    Thread worker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Loads the stored settings, so the AppSettings getters used by collect have values.
        AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // compareAndSet tests and claims the flag in one atomic step, so two quick starts cannot
        // both spawn a worker.
        if (running.compareAndSet(false, true)) {
            worker = new Thread(() -> {
                try {
                    collect(getApplicationContext());
                } finally {
                    running.set(false);
                    // If a skipped start came in meanwhile, its id is newer, and stopSelf(startId)
                    // then leaves the service running.
                    stopSelf(startId);
                }
            }, logTag);
            worker.start();
        } else {
            Logger.forTag(logTag).debug("onStartCommand: a collection is running already");
        }
        // If the process is killed, the service is not restarted until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs one collection.
     * @return whether it got as far as the schedule
     */
    static boolean collect(Context context) {
        XmdsClient.initialise(context);

        if (Strings.isNullOrEmpty(AppSettings.getCmsAddress())) {
            Logger.forTag(logTag).warn("collect: no CMS address set");
            return false;
        }

        try {
            // A display the CMS does not call READY stops here, with no file, schedule or
            // inventory calls; the finally block still sends logs and stats.
            if (!register(context)) {
                return false;
            }

            StringBuilder inventory = new StringBuilder("<files>");
            // Failures of single files are counted rather than thrown, so the schedule is still
            // fetched. A failing RequiredFiles call, or an answer that cannot be parsed, ends the
            // collection.
            int failed = downloadRequiredFiles(context, XmdsClient.requiredFiles(context), inventory);
            inventory.append("</files>");

            String schedule = XmdsClient.schedule(context);
            FileManager.getInstance(context).commitText(context, "schedule.xml", schedule);

            // Sent after the schedule is saved. If this call fails, collect returns false even
            // though the new schedule is already written.
            XmdsClient.mediaInventory(context, inventory.toString());

            if (failed > 0) {
                Logger.forTag(logTag).error("collect: %s required files could not be downloaded", failed);
            }
        } catch (Exception e) {
            Logger.forTag(logTag).error("collect: collection from %s failed. e = %s", AppSettings.getCmsAddress(), e.getMessage());
            return false;
        } finally {
            // Each sends at most one batch here, because retry is false, and an error in either is
            // logged rather than thrown.
            new LogSubmitEvent(context, false).run();
            new StatSubmitEvent(context, false).run();
        }

        EventBus.getDefault().post(new ScheduleCheckEvent());
        return true;
    }

    /**
     * Registers the display and keeps each setting the CMS returns under its own name (checkbox
     * settings as booleans, "1" meaning true), and each command under "command_" and its code.
     * @return whether the CMS says the display is ready
     */
    private static boolean register(Context context) throws Exception {
        String displayName = AppSettings.getDisplayName();
        // The device model is sent when no display name is set.
        Element display = XmdsClient.registerDisplay(context, AppSettings.getCmsAddress(), AppSettings.getServerKey(), displayName.isEmpty() ? Build.MODEL : displayName);

        if (!display.getAttribute("code").equalsIgnoreCase("READY")) {
            Logger.forTag(logTag).warn("register: the CMS says %s: %s", display.getAttribute("code"), display.getAttribute("message"));
            return false;
        }

        // Captured before the new settings are committed, for the comparison after the commit.
        String pushChannel = AppSettings.getXmrAddress() + " " + AppSettings.getXmrChannel();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (Node n = display.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element setting = (Element) n;
                if (setting.getTagName().equals("commands")) {
                    // One child per command code, its command line in commandString: AppSettings.getCommand reads it.
                    for (Node code = setting.getFirstChild(); code != null; code = code.getNextSibling()) {
                        // Children that are not elements, such as whitespace text, give null and
                        // are skipped, and so is a code without commandString.
                        NodeList line = code instanceof Element ? ((Element) code).getElementsByTagName("commandString") : null;
                        if (line != null && line.getLength() > 0) {
                            // For example, <reboot><commandString>x</commandString></reboot>
                            // stores x under "command_reboot".
                            editor.putString("command_" + code.getNodeName(), line.item(0).getTextContent());
                        }
                    }
                } else if (setting.getAttribute("type").equalsIgnoreCase("checkbox")) {
                    // Only "1", after trimming, is true; "true" or "yes" are stored as false.
                    editor.putBoolean(setting.getTagName(), setting.getTextContent().trim().equals("1"));
                } else {
                    // Every other setting is stored as raw text under its tag name, replacing any
                    // earlier value.
                    editor.putString(setting.getTagName(), setting.getTextContent());
                }
            }
        }
        // commit writes synchronously, so the settings are saved before the steps that follow.
        editor.commit();

        // A push channel the CMS has changed is subscribed to now, not at the next start.
        if (!pushChannel.equals(AppSettings.getXmrAddress() + " " + AppSettings.getXmrChannel())) {
            EventBus.getDefault().post(new XmrReconfigureEvent());
        }

        // An absent version keeps the stored one. A non-numeric one throws NumberFormatException,
        // which collect catches as a failed collection.
        if (!display.getAttribute("version").isEmpty()) {
            XmdsClient.setXmdsVersion(context, Integer.parseInt(display.getAttribute("version")));
        }
        return true;
    }

    /**
     * Downloads every required file that is missing or whose checksum differs, and lists each in
     * the inventory.
     * @return how many could not be downloaded
     */
    private static int downloadRequiredFiles(Context context, String requiredFiles, StringBuilder inventory) throws Exception {
        FileManager fileManager = FileManager.getInstance(context);
        // Malformed XML throws here and ends the collection. Elements named file are found at any
        // depth.
        NodeList files = parse(requiredFiles).getElementsByTagName("file");
        int failed = 0;

        for (int i = 0; i < files.getLength(); i++) {
            Element file = (Element) files.item(i);
            String type = file.getAttribute("type");
            String id = file.getAttribute("id");
            String name = file.getAttribute("saveAs");
            String md5 = file.getAttribute("md5");
            boolean complete = true;

            try {
                // Resources are fetched only when absent and are not checked against an MD5, so an
                // existing one is kept as it is.
                if (type.equals("resource")) {
                    if (!fileManager.hasFile(context, name)) {
                        GetFileRequest.fetchResource(context, Integer.parseInt(file.getAttribute("layoutid")), file.getAttribute("regionid"), file.getAttribute("mediaid"), name);
                    }
                } else {
                    // The expected MD5 is handed to FileManager on every collection, before
                    // isFileValid is asked.
                    fileManager.setChecksum(name, md5);
                    if (!fileManager.isFileValid(context, name)) {
                        download(context, id, type, name, Long.parseLong(file.getAttribute("size")), md5);
                    }
                    // Maps a layout's code to its id, so code="welcome" with id="12" stores 12
                    // under "welcome". This is skipped when the download above throws.
                    if (type.equals("layout") && !file.getAttribute("code").isEmpty()) {
                        fileManager.putIntByName(file.getAttribute("code"), Integer.parseInt(id));
                    }
                }
            } catch (Exception e) {
                // A failure of one file is logged and counted, and the loop goes on with the next
                // file.
                complete = false;
                failed++;
                Logger.forTag(logTag).error("download: %s %s not downloaded. e = %s", type, name, e.getMessage());
            }

            // Every file, failed or not, is listed. complete is 0 for failures, and lastChecked is
            // in seconds since the epoch.
            inventory.append("<file type=\"").append(type).append("\" id=\"").append(id)
                    .append("\" complete=\"").append(complete ? 1 : 0).append("\" md5=\"").append(md5)
                    .append("\" lastChecked=\"").append(System.currentTimeMillis() / 1000).append("\"/>");
        }
        return failed;
    }

    /** Gets a file from the CMS a chunk at a time and puts it in the library if its MD5 is right. */
    private static void download(Context context, String id, String type, String name, long size, String md5) throws Exception {
        Logger.forTag(logTag).debug("download: %s %s (%s bytes)", type, name, size);
        // Chunks are written to a ".part" file, which is deleted first so leftover bytes from an
        // earlier failed download are not kept.
        File part = FileManager.getFile(context, name + ".part");
        part.delete();
        part.createNewFile();
        // With size 0 the loop never runs and an empty part file is committed.
        for (long offset = 0; offset < size; offset += CHUNK_SIZE) {
            // The last chunk is cut to what remains. A size of 2,500,000 gives full chunks at
            // offsets 0 and 1,048,576, then asks for 402,848 bytes at 2,097,152.
            byte[] chunk = XmdsClient.getFile(context, id, type, offset, Math.min(CHUNK_SIZE, size - offset));
            FileManager.copy(new ByteArrayInputStream(chunk), part, true);
        }
        // The expected MD5 goes to commitFile along with the part file.
        FileManager.getInstance(context).commitFile(context, name, part, md5);
    }

    private static Element parse(String xml) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        return document.getDocumentElement();
    }
}

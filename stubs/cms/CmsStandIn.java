// Stand-in for the CMS (XMDS web service): a small local server answering the calls XmdsClient makes.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the CMS (a server that commands displays is not rebuilt here): a small HTTP server
 * on 127.0.0.1 that answers the player's XMDS calls (SOAP 1.1 at /xmds.php) from a content folder
 * and writes what the player sends into that folder.
 *
 *   java stubs/cms/CmsStandIn.java PORT FOLDER
 *
 * It prints "listening on http://127.0.0.1:PORT", the CMS address to give the player. The folder
 * holds:
 *   serverkey.txt   the server key; a call with another key gets a SOAP fault
 *   display.xml     the display settings: <display> with one child a setting, returned in the
 *                   register answer and kept by the player under its name (type="checkbox": 1/0)
 *   schedule.xml    the schedule the player is given
 *   N.xlf           layout N; every other file at the top is media, required under its own name
 *   resources/L_R_M.html  the resource of widget M in region R of layout L
 * The required-file list and its MD5 checksums are worked out from the files at each call. What the
 * player sends goes into received/: log.xml, stats.xml, status.txt (one line a call), inventory.xml
 * and screenshot.jpg.
 */
public class CmsStandIn {

    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String[] OWN = {"serverkey.txt", "display.xml", "schedule.xml"};

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/xmds.php", exchange -> answer(exchange, folder));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path folder) throws IOException {
        int status = 200;
        String body;
        String method = "";
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element call = firstElement(request.getElementsByTagNameNS(SOAP, "Body").item(0));
            method = call.getLocalName();
            Map<String, String> params = new HashMap<>();
            for (Element e = firstElement(call); e != null; e = nextElement(e)) {
                params.put(e.getLocalName(), e.getTextContent());
            }
            Path keyFile = folder.resolve("serverkey.txt");
            // Only the server key is checked: the hardware key each call carries is never read, so
            // every display gets the same files and settings, unlike a real CMS, which keeps a
            // record for each display.
            if (!Files.exists(keyFile) || !Files.readString(keyFile).trim().equals(params.get("serverKey"))) {
                throw new IllegalArgumentException("Server key incorrect");
            }
            String result = call(method, params, folder);
            body = "<tns:" + method + "Response xmlns:tns=\"urn:xmds\"><result>" + escape(result) + "</result></tns:" + method + "Response>";
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Sender</faultcode><faultstring>" + escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>";
        }
        System.out.println(method + " " + status);
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String call(String method, Map<String, String> p, Path folder) throws Exception {
        Path received = Files.createDirectories(folder.resolve("received"));
        switch (method) {
            case "RegisterDisplay":
                Path display = folder.resolve("display.xml");
                String settings = Files.exists(display) ? inner(Files.readString(display), "display") : "";
                // Every RegisterDisplay call gets the fixed READY code with the settings from
                // display.xml, whatever display sends it, unlike a real CMS, which answers each
                // display from its own record.
                return "<display code=\"READY\" message=\"Display is active and ready to start.\" version=\"5\">" + settings + "</display>";
            case "RequiredFiles":
                return requiredFiles(folder);
            case "GetFile":
                String id = p.get("fileId");
                if (id.contains("/") || id.contains("\\") || id.startsWith(".")) {
                    throw new IllegalArgumentException("No such file");
                }
                // GetFile checks neither the fileId against the RequiredFiles list nor any
                // download rights, so any top-level file in the folder can be fetched by name.
                Path file = folder.resolve(p.get("fileType").equals("layout") ? id + ".xlf" : id);
                try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
                    long offset = Long.parseLong(p.get("chunkOffset"));
                    byte[] chunk = new byte[(int) Math.max(0, Math.min(Long.parseLong(p.get("chunkSize")), in.length() - offset))];
                    in.seek(offset);
                    in.readFully(chunk);
                    return Base64.getEncoder().encodeToString(chunk);
                }
            case "GetResource":
                return Files.readString(folder.resolve("resources").resolve(p.get("layoutId") + "_" + p.get("regionId") + "_" + p.get("mediaId") + ".html"));
            case "Schedule":
                Path schedule = folder.resolve("schedule.xml");
                return Files.exists(schedule) ? Files.readString(schedule) : "<schedule/>";
            case "MediaInventory":
                Files.writeString(received.resolve("inventory.xml"), p.get("mediaInventory"));
                return "true";
            case "SubmitLog":
                return append(received.resolve("log.xml"), p.get("logXml"));
            case "SubmitStats":
                return append(received.resolve("stats.xml"), p.get("statXml"));
            case "NotifyStatus":
                return append(received.resolve("status.txt"), p.get("status"));
            case "SubmitScreenShot":
                Files.write(received.resolve("screenshot.jpg"), Base64.getDecoder().decode(p.get("screenShot")));
                return "true";
            default:
                throw new IllegalArgumentException("Unknown call " + method);
        }
    }

    private static String requiredFiles(Path folder) throws Exception {
        StringBuilder xml = new StringBuilder("<files>");
        try (Stream<Path> files = Files.list(folder).sorted()) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = file.getFileName().toString();
                if (!Files.isRegularFile(file) || name.startsWith(".") || java.util.Arrays.asList(OWN).contains(name)) {
                    continue;
                }
                boolean layout = name.matches("\\d+\\.xlf");
                String id = layout ? name.substring(0, name.length() - 4) : name;
                String code = layout ? DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement().getAttribute("code") : "";
                xml.append("<file type=\"").append(layout ? "layout" : "media").append("\" id=\"").append(escape(id))
                        .append("\" size=\"").append(Files.size(file)).append("\" md5=\"").append(md5(file))
                        .append("\" saveAs=\"").append(escape(name)).append("\" code=\"").append(escape(code)).append("\"/>");
            }
        }
        Path resources = folder.resolve("resources");
        if (Files.isDirectory(resources)) {
            try (Stream<Path> files = Files.list(resources).sorted()) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String[] key = file.getFileName().toString().replace(".html", "").split("_", 3);
                    xml.append("<file type=\"resource\" layoutid=\"").append(key[0]).append("\" regionid=\"").append(escape(key[1]))
                            .append("\" mediaid=\"").append(escape(key[2])).append("\" saveAs=\"").append(escape(file.getFileName().toString())).append("\"/>");
                }
            }
        }
        return xml.append("</files>").toString();
    }

    private static String append(Path file, String text) throws IOException {
        Files.writeString(file, text + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "true";
    }

    /** The text between the outermost start and end tags of an element. */
    private static String inner(String xml, String root) {
        int start = xml.indexOf('>', xml.indexOf("<" + root)) + 1;
        int end = xml.lastIndexOf("</" + root);
        return start <= 0 || end < start ? "" : xml.substring(start, end);
    }

    private static String md5(Path file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element nextElement(Node node) {
        for (Node n = node.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }
}

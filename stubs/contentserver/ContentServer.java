/*
 * Stand-in for the content server: a small HTTP server on 127.0.0.1 (a free port) that serves the
 * sample catalogue in data/ (catalogue.xml, schedule.xml, survey.xml, images/) from the source
 * tree, doing the server's work on it. Paths (relative to the base URL):
 *   guide                       epg: the top section, then the index
 *   section?id=ID               epg: the section, then the index
 *   search?q=TEXT               search: items whose name or description holds TEXT, as content
 *   rss?...&results=N           rss: items by view count, most first, at most N, as link_items
 *   playlist                    the favorites of the "user" header, as content elements
 *   playlist/add?id=ID          (POST) adds an item to them
 *   playlist/sync               (POST, a playlist XML body) replaces them with its entries
 *   video?content_id=ID&...     the video URL reply, with the content's ad if it has one
 *   ack/video?requestId&id&percentage, ack/adclick?requestId&adId&action   (POST) kept
 *   ping/...                    tracking pings, kept
 *   feedback?email=E            (POST, the text as body) kept
 *   schedule/DISCO, vsnaxepg/survey?carrier=DISCO&recurse=true
 *                               the documents, with last-modified; 304 when the request's
 *                               last-modified header equals it
 *   images/NAME                 PNG images
 * Acks, pings, feedback and playlists are exposed to tests by the accessors below.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;

public class ContentServer {
    private final File dataDir;
    private HttpServer http;
    private String baseUrl;
    private Element top;
    private Element root;
    private final Map<String, Element> ads = new HashMap<String, Element>();
    private final Map<String, List<String>> playlists = new HashMap<String, List<String>>();
    private final List<Map<String, String>> acks = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<String> pings = Collections.synchronizedList(new ArrayList<String>());
    private final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final AtomicInteger requests = new AtomicInteger();

    /** Serves the catalogue in stubs/contentserver/data, relative to the working directory. */
    public ContentServer() {
        this.dataDir = new File("stubs/contentserver/data");
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL, e.g. http://127.0.0.1:PORT/. */
    public synchronized String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        String xml = new String(Files.readAllBytes(new File(dataDir, "catalogue.xml").toPath()), StandardCharsets.UTF_8);
        Element catalogue;
        try {
            catalogue = Element.parse(new ByteArrayInputStream(xml.replace("@BASE@", baseUrl).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException("Bad catalogue", e);
        }
        top = catalogue.getElements().get(0);
        root = catalogue.getElements().get(1);
        for (Element ad : catalogue.getElements().get(2).getElements()) {
            ads.put(ad.getId(), ad);
        }
        ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        return baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** Acks received: "type" (video or adclick) and the request's parameters. */
    public List<Map<String, String>> getAcks() {
        return new ArrayList<Map<String, String>>(acks);
    }

    /** Paths (with query) of the tracking pings received, e.g. "ping/ad1/start". */
    public List<String> getPings() {
        return new ArrayList<String>(pings);
    }

    /** Feedback received: "email", "mimeType" and "text". */
    public List<Map<String, String>> getFeedback() {
        return new ArrayList<Map<String, String>>(feedback);
    }

    /** Item ids in the favorites of a user. */
    public List<String> getPlaylist(String user) {
        synchronized (playlists) {
            return new ArrayList<String>(playlist(user));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            String rawQuery = ex.getRequestURI().getRawQuery();
            Map<String, String> q = query(rawQuery);
            String user = ex.getRequestHeaders().getFirst("user");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("guide")) {
                reply(ex, epg(top));
            } else if (path.equals("section")) {
                Element s = findSection(q.get("id"));
                if (s == null) {
                    send(ex, 404, null, null);
                } else {
                    reply(ex, epg(s));
                }
            } else if (path.equals("search")) {
                reply(ex, search(q.get("q")));
            } else if (path.equals("rss")) {
                reply(ex, mostViewed(q.get("results")));
            } else if (path.equals("playlist")) {
                reply(ex, playlistReply(user));
            } else if (path.equals("playlist/add")) {
                synchronized (playlists) {
                    List<String> ids = playlist(user);
                    if (findItem(q.get("id")) != null && !ids.contains(q.get("id"))) {
                        ids.add(q.get("id"));
                    }
                }
                reply(ex, playlistReply(user));
            } else if (path.equals("playlist/sync")) {
                Element sent = Element.parse(new ByteArrayInputStream(body));
                synchronized (playlists) {
                    List<String> ids = playlist(user);
                    ids.clear();
                    for (Element e : sent.getElements()) {
                        if (e.getId() != null && findItem(e.getId()) != null && !ids.contains(e.getId())) {
                            ids.add(e.getId());
                        }
                    }
                }
                reply(ex, playlistReply(user));
            } else if (path.equals("video")) {
                String video = video(q.get("content_id"));
                if (video == null) {
                    send(ex, 404, null, null);
                } else {
                    send(ex, 200, video.getBytes(StandardCharsets.UTF_8), "text/xml; charset=UTF-8");
                }
            } else if (path.startsWith("ack/")) {
                q.put("type", path.substring(4));
                acks.add(q);
                reply(ex, new Element("ack"));
            } else if (path.startsWith("ping/")) {
                pings.add(rawQuery == null ? path : path + "?" + rawQuery);
                reply(ex, new Element("ok"));
            } else if (path.equals("feedback")) {
                Map<String, String> f = new HashMap<String, String>();
                f.put("email", q.get("email"));
                f.put("mimeType", ex.getRequestHeaders().getFirst("Content-Type"));
                f.put("text", new String(body, StandardCharsets.UTF_8));
                feedback.add(f);
                reply(ex, new Element("ok"));
            } else if (path.equals("schedule/DISCO")) {
                document(ex, "schedule.xml");
            } else if (path.equals("vsnaxepg/survey") && "DISCO".equals(q.get("carrier"))) {
                document(ex, "survey.xml");
            } else if (path.startsWith("images/") && new File(dataDir, path).isFile()) {
                send(ex, 200, Files.readAllBytes(new File(dataDir, path).toPath()), "image/png");
            } else {
                send(ex, 404, null, null);
            }
        } catch (Exception e) {
            send(ex, 500, null, null);
        } finally {
            ex.close();
        }
    }

    /** The epg wrapper: the section as a section reply, then the index. */
    private Element epg(Element section) {
        Element epg = new Element("epg");
        epg.getElements().add(copy(section, false));
        epg.getElements().add(copy(root, true));
        return epg;
    }

    /**
     * A copy of a catalogue element. For the index only section elements are kept; otherwise every
     * child is, except nested sections with an id of their own.
     */
    private static Element copy(Element e, boolean sectionsOnly) {
        Element c = new Element(e.getElementName());
        c.getAttributes().putAll(e.getAttributes());
        for (Element child : e.getElements()) {
            boolean section = "section".equals(child.getElementName());
            if (sectionsOnly ? section : !(section && child.getId() != null)) {
                c.getElements().add(copy(child, sectionsOnly));
            }
        }
        return c;
    }

    private Element findSection(String id) {
        Element all = new Element("all");
        all.getElements().add(top);
        all.getElements().add(root);
        for (Element s : walk(all, "section")) {
            if (s.getId() != null && s.getId().equals(id)) {
                return s;
            }
        }
        return null;
    }

    private List<Element> items() {
        return walk(root, "link_item");
    }

    private Element findItem(String id) {
        for (Element item : items()) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** The descendants of root with this element name, in document order. */
    private static List<Element> walk(Element root, final String name) {
        ElementWalker walker = new ElementWalker(root) {
            @Override
            protected boolean includeElement(Element e) {
                return name.equals(e.getElementName());
            }
        };
        List<Element> list = new ArrayList<Element>();
        while (walker.hasNext()) {
            list.add(walker.next());
        }
        return list;
    }

    /** An item as one content element: its first content's attributes, then its own. */
    private static Element asContent(Element item) {
        Element c = new Element("content");
        if (!item.getContentEntities().isEmpty()) {
            c.getAttributes().putAll(((Element) item.getContentEntities().get(0)).getAttributes());
        }
        c.getAttributes().putAll(item.getAttributes());
        return c;
    }

    private Element search(String text) {
        Element reply = new Element("search");
        String needle = text == null ? "" : text.toLowerCase();
        for (Element item : items()) {
            String name = item.getName() == null ? "" : item.getName().toLowerCase();
            String description = item.getDescription() == null ? "" : item.getDescription().toLowerCase();
            if (name.contains(needle) || description.contains(needle)) {
                reply.getElements().add(asContent(item));
            }
        }
        return reply;
    }

    private Element mostViewed(String results) {
        List<Element> items = items();
        items.sort((a, b) -> Double.compare(views(b), views(a)));
        int max = results == null ? items.size() : Math.min(items.size(), Integer.parseInt(results));
        Element reply = new Element("rss");
        reply.getAttributes().put("name", "Most Viewed");
        for (Element item : items.subList(0, max)) {
            reply.getElements().add(copy(item, false));
        }
        return reply;
    }

    private static double views(Element item) {
        Double views = item.getNumericAttribute("views");
        return views == null ? 0 : views;
    }

    private List<String> playlist(String user) {
        String key = user == null ? "" : user;
        List<String> ids = playlists.get(key);
        if (ids == null) {
            ids = new ArrayList<String>();
            playlists.put(key, ids);
        }
        return ids;
    }

    private Element playlistReply(String user) {
        Element reply = new Element("playlist");
        reply.getAttributes().put("name", "Favorites");
        for (String id : getPlaylist(user)) {
            reply.getElements().add(asContent(findItem(id)));
        }
        return reply;
    }

    /** The video URL reply for a content id, or null when no video content has it. */
    private String video(String contentId) {
        for (Element content : walk(root, "content")) {
            if (content.getStringAttribute("stream") != null && content.getStringAttribute("content_id").equals(contentId)) {
                StringBuilder sb = new StringBuilder("<video");
                attr(sb, "url", URLEncoder.encode(content.getStringAttribute("stream"), StandardCharsets.UTF_8));
                attr(sb, "requestId", "req-" + requests.incrementAndGet());
                sb.append('>');
                Element ad = ads.get(content.getStringAttribute("ad"));
                if (ad != null) {
                    sb.append("<ad");
                    attr(sb, "id", ad.getId());
                    attr(sb, "duration", ad.getStringAttribute("duration"));
                    attr(sb, "trackingUrl", ad.getStringAttribute("trackingUrl"));
                    sb.append("><overlay");
                    attr(sb, "url", ad.getStringAttribute("overlay"));
                    sb.append("/><trackingUrls>");
                    for (String url : ad.getStringAttribute("trackingUrls").split(" ")) {
                        sb.append("<url>").append(escape(url)).append("</url>");
                    }
                    sb.append("</trackingUrls><ad-element type=\"url\"><action");
                    attr(sb, "info", URLEncoder.encode(ad.getStringAttribute("click"), StandardCharsets.UTF_8));
                    sb.append("/></ad-element><ad-element type=\"call\"><action");
                    attr(sb, "info", ad.getStringAttribute("phone"));
                    sb.append("/></ad-element></ad>");
                }
                sb.append("<content");
                attr(sb, "id", content.getId());
                attr(sb, "duration", content.getStringAttribute("duration"));
                attr(sb, "url", content.getStringAttribute("stream"));
                return sb.append("/></video>").toString();
            }
        }
        return null;
    }

    private static void attr(StringBuilder sb, String name, String value) {
        sb.append(' ').append(name).append("=\"").append(escape(value)).append('"');
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A data file with its last-modified date; 304 when the request's last-modified equals it. */
    private void document(HttpExchange ex, String name) throws IOException {
        File f = new File(dataDir, name);
        String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(f.lastModified()).atZone(ZoneOffset.UTC));
        ex.getResponseHeaders().set("last-modified", lastModified);
        if (lastModified.equals(ex.getRequestHeaders().getFirst("last-modified"))) {
            send(ex, 304, null, null);
        } else {
            send(ex, 200, Files.readAllBytes(f.toPath()), "text/xml; charset=UTF-8");
        }
    }

    private static void reply(HttpExchange ex, Element e) throws IOException {
        send(ex, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + e.toXml()).getBytes(StandardCharsets.UTF_8), "text/xml; charset=UTF-8");
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            ex.getResponseBody().write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }
}

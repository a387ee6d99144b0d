/*
 * Stand-in for the maker's client library (rhythm.android.app), written from the app's calls:
 * the client of the content server over HTTP (Apache httpclient). Requests run on a small pool of
 * background threads and answer through handler messages: 6 when a request starts, then 1 (an
 * "epg" wrapper: child 0 the section, child 1 the index), 4 (a ParsedXmlResponse) or 2 (an
 * Exception). Sections and the index are kept by id, so repeated requests give the same objects.
 */
package rhythm.android.app;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;

import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.epg.ParsedXmlResponse;

public class Server {
    private static final int NETWORK_STARTED = 6, EPG = 1, ERROR = 2, XML = 4, NO_REPLY = 0;

    private final RhythmApplication app;
    private final String baseUri;
    private final CloseableHttpClient client;
    private final ExecutorService pool = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "rhythm-server");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Element> sections = new ConcurrentHashMap<String, Element>();
    private volatile Element index;
    private Element top;

    public Server(RhythmApplication app, Properties props) {
        this.app = app;
        this.baseUri = props.getProperty("base-uri");
        int timeout = Integer.parseInt(props.getProperty("http-timeout", "10")) * 1000;
        List<Header> headers = new ArrayList<Header>();
        for (String name : new String[] { "user", "X-rnmd-ua", "X-rnmd-ua-video" }) {
            if (props.getProperty(name) != null) {
                headers.add(new BasicHeader(name, props.getProperty(name)));
            }
        }
        client = HttpClients.custom().setDefaultHeaders(headers).setUserAgent(props.getProperty("user-agent"))
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build())
                .setConnectionManager(connectionManager()).disableContentCompression().build();
    }

    /** Plain HTTP only: Android's own org.apache.http.conn.ssl classes hide httpclient's. */
    private static PoolingHttpClientConnectionManager connectionManager() {
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(RegistryBuilder
                .<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        manager.setDefaultMaxPerRoute(10);
        return manager;
    }

    public Context getContext() {
        return app;
    }

    public void shutdown() {
        pool.shutdownNow();
        try {
            client.close();
        } catch (IOException ignore) {
        }
    }

    /** The guide's index once loaded, else null. */
    public Element getEpgIndex() {
        return index;
    }

    /** Id of the first index element (the index itself included) with this alias, or null. */
    public String getIdForAlias(String alias) {
        Element idx = index;
        if (idx == null || alias == null) {
            return null;
        }
        if (alias.equals(idx.getStringAttribute("alias"))) {
            return idx.getId();
        }
        ElementWalker walker = new ElementWalker(idx);
        while (walker.hasNext()) {
            Element e = walker.next();
            if (alias.equals(e.getStringAttribute("alias"))) {
                return e.getId();
            }
        }
        return null;
    }

    /** Loads the guide: answers 1 with the top section and the index. */
    public Object requestSection(Handler h) {
        return submit(h, EPG, this::guide);
    }

    /** Loads one section: answers 1 with it and the index. The result cancels the request. */
    public Object requestSection(final String sectionId, Handler h) {
        return submit(h, EPG, () -> section(sectionId));
    }

    /** A request not yet started answers 2 instead of running. */
    public void cancelRequest(Object token) {
        ((Task) token).cancelled = true;
    }

    public Element blockingGetSection(String id) throws IOException {
        return section(id);
    }

    public void doRssQuery(final String query, Handler h) {
        submit(h, XML, () -> new ParsedXmlResponse(fetch(new HttpGet(baseUri + "rss?" + query))));
    }

    public void doSearch(final String query, int results, boolean b1, Handler h, boolean b2) {
        submit(h, XML, () -> new ParsedXmlResponse(fetch(new HttpGet(baseUri + "search?q=" + enc(query)))));
    }

    public void getPersonalPlaylist(Handler h) {
        submit(h, XML, () -> new ParsedXmlResponse(fetch(new HttpGet(baseUri + "playlist"))));
    }

    public void addToPersonalPlaylist(final String id, Handler h) {
        submit(h, XML, () -> new ParsedXmlResponse(post("playlist/add?id=" + enc(id), null, null)));
    }

    /** Replaces the server's playlist with this one's entries. */
    public void syncPersonalPlaylist(Element playlist, Handler h) {
        final String xml = playlist.toXml();
        submit(h, XML, () -> new ParsedXmlResponse(post("playlist/sync", xml, "text/xml")));
    }

    public void requestLongformVideoUrl(final String contentId, final String delivery, final String network, Handler h) {
        submit(h, XML, () -> new ParsedXmlResponse(fetch(new HttpGet(baseUri + "video?content_id=" + enc(contentId)
                + "&delivery=" + enc(delivery) + "&network=" + enc(network)))));
    }

    /** Reports the share of a clip watched; answers neither 4 nor 2. */
    public void ackVideo(final String requestId, final String id, final double percentage, Handler h) {
        submit(h, NO_REPLY, () -> post("ack/video?requestId=" + enc(requestId) + "&id=" + enc(id)
                + "&percentage=" + percentage, null, null));
    }

    public void ackAdClick(final String requestId, final String adId, final byte action, Handler h) {
        submit(h, XML, () -> new ParsedXmlResponse(post("ack/adclick?requestId=" + enc(requestId) + "&adId=" + enc(adId)
                + "&action=" + action, null, null)));
    }

    /** Fires a tracking GET; the reply body is not read. */
    public void pingUrl(final String url, Handler h) {
        submit(h, XML, () -> {
            execute(new HttpGet(url), false);
            return new ParsedXmlResponse(null);
        });
    }

    public void submitFeedback(final String email, final String text, final String mimeType, Context ctx, Handler h) {
        submit(h, XML, () -> new ParsedXmlResponse(post("feedback?email=" + enc(email), text, mimeType)));
    }

    /**
     * A plain GET of an absolute URI with extra headers (headers may be null). The reply comes back
     * as it is, its body read into memory, whatever its status.
     */
    public HttpResponse requestUntouchedXMLInline(String uri, Header[] headers) throws IOException {
        HttpGet get = new HttpGet(uri);
        if (headers != null) {
            get.setHeaders(headers);
        }
        CloseableHttpResponse resp = client.execute(get);
        try {
            if (resp.getEntity() != null) {
                resp.setEntity(new BufferedHttpEntity(resp.getEntity()));
            }
        } finally {
            resp.close();
        }
        return resp;
    }

    private Element guide() throws IOException {
        synchronized (this) {
            if (top == null) {
                Element epg = fetch(new HttpGet(baseUri + "guide"));
                adoptIndex(epg.getElements().get(1));
                top = epg.getElements().get(0);
                String version = index.getStringAttribute("version");
                if (version != null) {
                    app.handleUpgrade(version, index.getStringAttribute("upgrade_description"),
                            "true".equalsIgnoreCase(index.getStringAttribute("upgrade_forced")));
                }
            }
            return wrap(top);
        }
    }

    private Element section(String id) throws IOException {
        if (id == null) {
            throw new IOException("No section id");
        }
        Element s = sections.get(id);
        if (s == null) {
            Element epg = fetch(new HttpGet(baseUri + "section?id=" + enc(id)));
            adoptIndex(epg.getElements().get(1));
            s = sections.putIfAbsent(id, epg.getElements().get(0));
            if (s == null) {
                s = sections.get(id);
            }
        }
        return wrap(s);
    }

    private synchronized void adoptIndex(Element e) {
        if (index == null) {
            index = e;
        }
    }

    private Element wrap(Element section) {
        Element epg = new Element("epg");
        epg.getElements().add(section);
        epg.getElements().add(index);
        return epg;
    }

    private Element post(String path, String body, String mimeType) throws IOException {
        HttpPost post = new HttpPost(baseUri + path);
        if (body != null) {
            post.setEntity(new StringEntity(body, ContentType.create(mimeType, StandardCharsets.UTF_8)));
        }
        return fetch(post);
    }

    private Element fetch(HttpUriRequest req) throws IOException {
        return execute(req, true);
    }

    /** Runs a request; anything but 200 fails. Returns the parsed reply when asked. */
    private Element execute(HttpUriRequest req, boolean parse) throws IOException {
        try (CloseableHttpResponse resp = client.execute(req)) {
            int code = resp.getStatusLine().getStatusCode();
            if (code != 200) {
                throw new IOException("HTTP " + code + " from " + req.getURI());
            }
            HttpEntity entity = resp.getEntity();
            if (!parse || entity == null) {
                return null;
            }
            try (InputStream in = entity.getContent()) {
                return Element.parse(in);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Bad reply from " + req.getURI(), e);
            }
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private interface Call {
        Object run() throws Exception;
    }

    private Task submit(Handler h, int what, Call call) {
        Task task = new Task(h, what, call);
        pool.execute(task);
        return task;
    }

    private static class Task implements Runnable {
        private final Handler handler;
        private final int what;
        private final Call call;
        volatile boolean cancelled;

        Task(Handler handler, int what, Call call) {
            this.handler = handler;
            this.what = what;
            this.call = call;
        }

        @Override
        public void run() {
            if (cancelled) {
                send(ERROR, new CancellationException("Request cancelled"));
                return;
            }
            send(NETWORK_STARTED, null);
            Object result;
            try {
                result = call.run();
            } catch (Exception e) {
                if (what != NO_REPLY) {
                    send(ERROR, e);
                }
                return;
            }
            if (what != NO_REPLY) {
                send(what, result);
            }
        }

        private void send(int code, Object obj) {
            handler.sendMessage(handler.obtainMessage(code, obj));
        }
    }
}

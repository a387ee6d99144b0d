/*
 * Downloads the episode schedule on a background thread and fills a SchedulesHolder from the XML.
 * loadSchedules starts a ScheduleGetter, which requests the schedule URI, sends any stored
 * last-modified value as a header, and makes up to six attempts. A 200 response clears the holder
 * and streams the body, gunzipped when the entity's content encoding is gzip, through
 * ScheduleParseHandler, which builds one Episode per episode element. A 304 keeps the holder's
 * current data. Both paths end in finish, which sorts, writes the index file, serializes and posts
 * MSG_SCHEDULES_READY; if every attempt fails, message 2 is sent instead.
 */
package com.qualara.discovery.schedules;

import android.content.Context;
import android.os.Handler;

import com.qualara.discovery.DiscoveryApp;
import com.qualara.discovery.DiscoveryUtilities;

import java.io.File;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import rhythm.android.app.Server;

public class ScheduleFactory {
	private static final String TAG_EPISODE = "episode";

	protected static void loadSchedules(Context ctx, Handler handler, String lastModHdr, SchedulesHolder sh, File cacheDir) {
		// The application context must be a DiscoveryApp, or the cast throws on the caller's
		// thread before any thread starts.
		Server s = ((DiscoveryApp) ctx.getApplicationContext()).getServer();

		Thread t = new Thread(new ScheduleGetter(s, handler, lastModHdr, sh, cacheDir));
		t.start();
	}

	/********************************/
	/*	SCHEDULES DATA
	/********************************/

	private static class ScheduleGetter implements Runnable {
		private Server server;
		private Handler handler;
		private String lastModifiedHdr;
		private SchedulesHolder sh;
		private File cacheDir;


		public ScheduleGetter(Server s, Handler handler, String lastModHdr, SchedulesHolder sh, File cacheDir) {
			super();
			this.server = s;
			this.handler = handler;
			this.lastModifiedHdr =lastModHdr;
			this.sh = sh;
			this.cacheDir = cacheDir;
		}

		@Override
		public void run() {
			// Makes six attempts in total (i from 5 down to 0). A request that returns null, a
			// status other than 200 or 304 (its body is read out first), or throws an exception
			// moves on to the next attempt.
			for(int i=5; i >= 0; i--) {
				InputStream in = null;
				HttpEntity entity = null;

				try {
					String uri = getScheduleUri();
					HttpResponse resp = null;

					Header[] hdrs = null;
					// The header is attached only when a non-empty value is stored, so a first
					// load with null or "" sends hdrs as null.
					if(lastModifiedHdr != null && !lastModifiedHdr.equals("")) {
						Header lastModified = new BasicHeader("last-modified", lastModifiedHdr);
						hdrs = new Header[] { lastModified };
					}

					resp = server.requestUntouchedXMLInline(uri, hdrs);
					if(resp != null) {
						// The response's last-modified value is read before the status check so
						// both the 200 and 304 paths hand it to finish; with no such header, null
						// is passed.
						Header h = resp.getFirstHeader("last-modified");
						String lastModHdr = null;
						if(h != null) {
							lastModHdr = resp.getFirstHeader("last-modified").getValue();
						}
						if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							entity = resp.getEntity();

							in = entity.getContent();
							Header hdr = entity.getContentEncoding();

							if(hdr != null && hdr.getValue().equals("gzip")) {
								in = new GZIPInputStream(in);
							}

							// Clearing waits until a 200 arrives, so a 304 or a failed request
							// leaves the earlier episodes in place. A parse that throws part-way
							// leaves a partial set, which the next attempt clears again.
							sh.clear();
							ScheduleParseHandler sph = new ScheduleParseHandler(cacheDir, sh);

							// parse the XML
							SAXParserFactory factory = SAXParserFactory.newInstance();
							factory.setNamespaceAware(true);

							// don't resolve external entities from the downloaded XML
							try {
								factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
								factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							}
							catch(Exception ignore) {}

							SAXParser parser = factory.newSAXParser();
							parser.parse(in, sph);

							// finish up and send message back to the activity
							finish(lastModHdr);
							return;
						}
						else if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
							finish(lastModHdr);
							return;
						}
						else {
							// Holding this entity lets the finally block consume the body of a
							// non-200/304 response before the next attempt.
							entity = resp.getEntity();
						}
					}
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
				finally {
					if(entity != null) {
						try {
							entity.consumeContent();
						}
						catch(Exception ignore) {}
					}
					if(in != null) {
						try {
							in.close();
						}
						catch(Exception ignore) {}
					}
				}
			}
			error();
		}

		/**
		 * Runs on the getter thread. The ready message goes out last, after the holder has been
		 * sorted, indexed and serialized.
		 */
		private void finish(String lastModHdr) {
			sh.sort();
			sh.saveIndexFile(System.currentTimeMillis(), lastModHdr);
			sh.serialize();
			handler.sendEmptyMessage(SchedulesHolder.MSG_SCHEDULES_READY);
		}

		private void error() {
			// Sent only after all six attempts have failed.
			handler.sendEmptyMessage(2);
		}
		
		private String getScheduleUri() {
			// The path is appended to the base URI as is, with no separator added.
			String strUri = DiscoveryUtilities.getBaseServerUri(server.getContext()) + "schedule/DISCO";
			return(strUri);
		}
	}

	private static class ScheduleParseHandler extends DefaultHandler {
		private File cacheDir;
		private SchedulesHolder sh;
		private SchedulesHolder.Episode currentEp;
		private StringBuilder currentEpDescription;

		public ScheduleParseHandler(File cDir, SchedulesHolder sh) {
			super();
			this.cacheDir = cDir;
			this.sh = sh;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// episode description
			if(currentEpDescription != null) {
				// SAX may split one element's text into several calls, so chunks are appended.
				// Text of any element nested inside an episode is collected too, since the builder
				// is reset only at episode boundaries.
				currentEpDescription.append(ch, start, length);
			}
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			// start of a new episode
			if(localName.equals(TAG_EPISODE)) {
				// Character data outside an episode is dropped, because the builder is null there.
				currentEp = new SchedulesHolder.Episode(attributes, cacheDir);
				currentEpDescription = new StringBuilder();
			}
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			// The null check skips an episode end tag with no matching start; whenever currentEp
			// is set, the builder is set too.
			if(localName.equals(TAG_EPISODE) && currentEp != null) {
				currentEp.setDescription(currentEpDescription.toString());
				sh.addEpisode(currentEp);
				currentEpDescription = null;
				currentEp = null;
			}
		}
	}

}

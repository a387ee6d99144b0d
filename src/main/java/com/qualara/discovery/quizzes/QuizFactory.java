/*
 * Downloads the quiz list on a background thread, streams the XML through a SAX parser into a
 * QuizzesHolder, and reports the outcome to a Handler. loadQuizzes gets the app's Server from the
 * application context and starts a QuizGetter. QuizGetter requests the survey feed, sending the
 * earlier last-modified value when there is one. On status 200 it parses the body, gunzipping it
 * when the entity is marked gzip, while QuizParseHandler forwards each SAX event to the holder. On
 * 200 or 304 the holder is sorted, saved and serialized, and MSG_QUIZZES_READY is posted; if every
 * attempt fails, message 2 is posted instead.
 */
package com.qualara.discovery.quizzes;

import android.content.Context;
import android.os.Handler;

import com.qualara.discovery.DiscoveryApp;
import com.qualara.discovery.DiscoveryUtilities;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import rhythm.android.app.Server;

public class QuizFactory
{
    /**
     * Returns at once; the result arrives only as a Handler message, after the holder has been
     * filled on the worker thread. The cast throws ClassCastException if the application object is
     * not a DiscoveryApp.
     */
    protected static void loadQuizzes( Context ctx, QuizzesHolder qh, String strLastModifiedHdr, Handler handler )
    {
        Server server = ( (DiscoveryApp) ctx.getApplicationContext() ).getServer();
        Thread quizThread = new Thread( new QuizGetter( server, qh, strLastModifiedHdr, handler ) );
        quizThread.start();
    }

    /**
     * Keeps no parsing state of its own: characters, startElement and endElement go straight to
     * the holder, and every other SAX callback keeps DefaultHandler's empty behaviour.
     */
    private static class QuizParseHandler extends DefaultHandler
    {
        private QuizzesHolder qh;

        public QuizParseHandler( QuizzesHolder qh )
        {
            this.qh = qh;
        }

        @Override
        public void characters( char[] ch, int start, int length ) throws SAXException
        {
            qh.characters( ch, start, length );
        }

        @Override
        public void startElement( String uri, String localName, String name, Attributes attributes ) throws SAXException
        {
            qh.startElement( uri, localName, name, attributes );
        }

        @Override
        public void endElement( String uri, String localName, String name ) throws SAXException
        {
            qh.endElement( uri, localName, name );
        }
    }

    private static class QuizGetter implements Runnable
    {
        private Server server;
        private QuizzesHolder qh;
        private String strLastModifiedHdr;
        private Handler handler;

        public QuizGetter( Server s, QuizzesHolder qh, String strLastModifiedHdr, Handler handler )
        {
            this.server = s;
            this.qh = qh;
            this.strLastModifiedHdr = strLastModifiedHdr;
            this.handler = handler;
        }

        @Override
        public void run()
        {
            // numRetries runs 5, 4, … 0, giving up to six attempts with no delay between them.
            // Each of these starts the next attempt: a null response, a status other than 200 or
            // 304, or an exception.
            for( int numRetries = 5; numRetries >= 0; numRetries-- )
            {
                // These flags tell the finally block what to release; they are reset on each
                // attempt so that a later attempt never closes an earlier attempt's objects.
                boolean entityPending = false;
                HttpEntity entity = null;
                boolean streamPending = false;
                InputStream in = null;

                try {
                    String uri = getQuizUri();
                    Header[] hdrs = null;
                    // Both null and "" mean there is no earlier value, so the request goes out
                    // with no extra header.
                    if( strLastModifiedHdr != null && ! strLastModifiedHdr.equals( "" ) )
                    {
                        BasicHeader header = new BasicHeader( "last-modified", strLastModifiedHdr );
                        hdrs = new Header[]{ header };
                    }
                    HttpResponse resp = server.requestUntouchedXMLInline( uri, hdrs );
                    if( resp == null)
                    {
                        // No response, try again
                        continue;
                    }
                    // Read before the status check so that both the 200 and the 304 paths hand the
                    // server's value to finish; it stays null when the response has no such
                    // header.
                    String lastModHdr = null;
                    if( resp.getFirstHeader( "last-modified" ) != null )
                        lastModHdr = resp.getFirstHeader( "last-modified" ).getValue();
                    if( resp.getStatusLine().getStatusCode() == 200 )
                    {
                        entity = resp.getEntity();
                        entityPending = true;
                        in = entity.getContent();
                        streamPending = true;
                        Header hdr = entity.getContentEncoding();
                        // Only the exact, case-sensitive value "gzip" wraps the stream in a
                        // GZIPInputStream.
                        if( hdr != null && hdr.getValue().equals( "gzip" ) )
                        {
                            in = new GZIPInputStream( in );
                        }
                        QuizParseHandler qph = new QuizParseHandler( qh );
                        // The holder is emptied before parsing so that partial results from an
                        // attempt that failed mid-parse never mix with this one.
                        qh.clear();

                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        factory.setNamespaceAware( true );
                        SAXParser parser = factory.newSAXParser();
                        qh.clear();
                        parser.parse( in, qph );
                        // finish runs before return, and the finally block still consumes the
                        // entity and closes the stream.
                        finish( lastModHdr );
                        return;
                    }
                    else if ( resp.getStatusLine().getStatusCode() == 304 )
                    {
                        // On 304 nothing was downloaded, so there is nothing to release; the
                        // holder's existing content is sorted, saved and serialized again with the
                        // newly returned last-modified value.
                        entityPending = streamPending = false;
                        finish( lastModHdr );
                        return;
                    }
                    else
                    {
                        // For any other status the entity, if there is one, is marked so that
                        // finally consumes it before the loop retries.
                        entity = resp.getEntity();
                        entityPending = entity != null;
                    }
                } catch( Exception ex ) {
                    // Network, gzip and parse errors are printed and swallowed so that the loop
                    // tries again.
                    ex.printStackTrace();
                } finally {
                    if( entityPending ) {
                        try { entity.consumeContent(); } catch( Exception ex1 ) {}
                    }
                    if( streamPending )
                    {
                        try { in.close(); } catch( Exception ex2 ) {}
                    }
                }
            }
            // Falling to here means that we don't have a valid quiz list file
            error();
        }

        /**
         * Runs on the worker thread, in this order: sort, write the index with the load time and
         * last-modified value, serialize the quizzes, and only then notify. The message therefore
         * means the data is already on disk.
         */
        private void finish( String strLastModHdr )
        {
            qh.sort();
            long lastLoaded = System.currentTimeMillis();
            qh.saveIndexFile( lastLoaded, strLastModHdr );
            qh.serializeAllQuizzes();
            handler.sendEmptyMessage( QuizzesHolder.MSG_QUIZZES_READY );
        }

        private void error()
        {
            // Posted only after all attempts have run out.
            handler.sendEmptyMessage( 2 );
        }

        private String getQuizUri()
        {
            // The base server URI followed by a fixed survey path and query string.
            return DiscoveryUtilities.getBaseServerUri( server.getContext() ) + "vsnaxepg/survey?carrier=DISCO&recurse=true";
        }
    }
}

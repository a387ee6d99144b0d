/*
 * Dispatches server replies that arrive as Messages to overridable hooks, chosen by msg.what: 1
 * for a loaded EPG, 2 for an error carrying a Throwable, 4 for parsed XML and 6 for a network
 * operation starting. The hooks do nothing by default, except the error and start hooks, which
 * send error and progress commands to the UI handler.
 */
package com.qualara.discovery;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import rhythm.android.epg.Element;
import rhythm.android.epg.ParsedXmlResponse;

public abstract class BaseServerHandler extends Handler {
    private Handler uiHandler;

    protected BaseServerHandler(Handler uiHandler) {
        this.uiHandler = uiHandler;
    }

    @Override
    public void handleMessage(Message msg) {
        // Any other what value is ignored.
        switch (msg.what) {
            case 1:
                // epg holds the section at index 0 and the index at index 1
                Element epg = (Element) msg.obj;
                // The hooks run in the order epg, index, section, and the EPG must have at least
                // two child elements.
                epgLoaded(epg);
                Element index = epg.getElements().get(1);
                indexLoaded(index);
                Element section = epg.getElements().get(0);
                sectionLoaded(section);
                break;
            case 2:
                Log.w("BaseServerHandler", "error ", (Throwable) msg.obj);
                error();
                break;
            case 4:
                ParsedXmlResponse xml = (ParsedXmlResponse) msg.obj;
                xmlLoaded(xml);
                break;
            case 6:
                networkOperationStarted();
            	break;
        }
    }

    protected void xmlLoaded(ParsedXmlResponse xml) {
        //do nothing
    }

    protected void networkOperationStarted() {
        RhythmUtils.sendStartProgressCmd(uiHandler);
    }

    protected void sectionLoaded(Element section) {
        //do nothing
    }

    protected void indexLoaded(Element index) {
        //do nothing
    }

    protected void epgLoaded(Element epg) {
        //do nothing
    }

    protected void error() {
        RhythmUtils.sendErrorCmd(uiHandler);
    }

}

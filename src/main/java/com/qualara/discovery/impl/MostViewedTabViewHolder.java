/*
 * Loads the most-viewed tab through an RSS query instead of a section id: approved, published
 * content ordered by view count, descending, with at most 30 results. loadData passes the returned
 * content to the inherited dataLoaded.
 */
package com.qualara.discovery.impl;

import com.qualara.discovery.BaseServerHandler;

import rhythm.android.app.Server;
import rhythm.android.epg.ParsedXmlResponse;

public class MostViewedTabViewHolder extends VideosTabViewHolder {

    private static final int MAX_RESULTS=30;

    public MostViewedTabViewHolder(Server server, CharSequence listName, String sectionId, String adSpotName) {
        super(server, listName, sectionId, adSpotName);
    }

    protected void loadData() {
        StringBuilder q=new StringBuilder();

        // The resulting query is
        // "&workflow_state=approved&published=yes&order=content.number_views+desc&v=2&results=30".
        q.append('&');
        q.append("workflow_state=approved&published=yes"
            +"&order=content.number_views+desc"
            +"&v=2");
        q.append("&results=");
        q.append(MostViewedTabViewHolder.MAX_RESULTS);
        server.doRssQuery(q.toString(),
            new BaseServerHandler( uiHandler)
            {
                protected void xmlLoaded(ParsedXmlResponse xml)
                {
                    dataLoaded(xml.getContent());
                }
            }
        );
    }
}

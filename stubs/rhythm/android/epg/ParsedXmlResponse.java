/*
 * Stand-in for the maker's client library (rhythm.android.epg), written from the app's calls:
 * a server reply parsed from XML.
 */
package rhythm.android.epg;

public class ParsedXmlResponse {
    private final Element content;

    public ParsedXmlResponse(Element content) {
        this.content = content;
    }

    /** The root element of the reply, or null when it was empty. */
    public Element getContent() {
        return content;
    }
}

/*
 * Stand-in for the maker's client library (rhythm.android.epg), written from the app's calls:
 * an entity of the programme guide (a section, link item or content).
 */
package rhythm.android.epg;

import java.util.List;

public interface EpgEntity {
    String getId();
    String getContentId();
    String getName();
    String getDescription();
    String getThumbnailUrl();
    String getPubdate();
    void setPubdate(String pubdate);
    String getStringAttribute(String name);
    List<EpgEntity> getContentEntities();
}

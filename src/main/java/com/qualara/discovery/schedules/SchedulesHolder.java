/*
 * Keeps an in-memory TV schedule that indexes the same Episode objects two ways, by show and by
 * calendar day, and backs it with a gzip index file plus one gzip file per episode in an app cache
 * subdirectory. getSchedule decides whether to reuse memory, rebuild from the index file or hand
 * off to ScheduleFactory for a network load, and reports progress through Handler messages.
 * Episodes rebuilt from the index start out serialized, holding only a few summary fields, and
 * their getters reload the full record from the episode's own file on first use. serialize writes
 * unsaved episodes to their files on a background thread and then drops most of their string
 * fields.
 */
package com.qualara.discovery.schedules;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.xml.sax.Attributes;

public class SchedulesHolder {
    
    /**
     * Index file layout, written by saveIndexFile and read by getSchedule: load time, stored
     * header string, episode count, then five fields per episode.
     */
    private static final String FILE_SCHEDULES_INDEX = "schedules.index";
    private static final String DIRECTORY_SCHEDULES_CACHE = "schedules";
    /**
     * One static monitor shared by every instance. Java monitors are reentrant, so sort() can take
     * it again inside serialize's synchronized block without deadlocking.
     */
    private final static Object SCHEDULE_LOCK = new Object();
    /**
     * Attribute names that the Episode(Attributes, File) constructor reads from a SAX element.
     */
    private static final String TAG_EPISODE = "episode", ATTR_NAME = "name", ATTR_ID = "id", ATTR_SHOW = "show",
            ATTR_TITLE = "title", ATTR_NUMBER = "number", ATTR_DATE = "date", ATTR_END_TIME = "endTime";
    private static final String TAG = SchedulesHolder.class.getSimpleName();
    /**
     * The validity window in milliseconds is one hour (1000 * 60 * 60 = 3,600,000), measured
     * against lLastLoadTime.
     */
    public static final long SCHEDULE_VALIDITY_TIME = 1000 * 60 * 60;
    /**
     * READY means the in-memory schedule is usable. LONG_LOAD_STARTS comes before a file or
     * network load and is sent at most once per getSchedule call.
     */
    public static final int MSG_SCHEDULES_READY = 1536, MSG_SCHEDULE_LONG_LOAD_STARTS = 1537;
    private Context context;
    private File cacheDir;
    /**
     * Shows are kept in first-seen order. sort() orders only the episodes inside each show, not
     * the list itself.
     */
    private ArrayList<Show> shows = new ArrayList<Show>();
    private ArrayList<Day> days = new ArrayList<Day>();
    /**
     * Wall-clock milliseconds of the last load, taken from the index file or set by saveIndexFile.
     * It stays zero until one of those runs.
     */
    private long lLastLoadTime;
    /**
     * Null until the index is read or saveIndexFile runs. A null value is written as "", so it can
     * come back from the file as "".
     */
    private String strLastModifiedHeader;

    /**
     * The cache directory is resolved once here and is null if creating it threw.
     */
    public SchedulesHolder(Context ctx) {
        this.context = ctx;
        this.cacheDir = getCacheDir(ctx);
    }

    /**
     * Returns "schedules" under the app cache directory and creates it when absent. A false result
     * from mkdir is not checked; only an exception yields null.
     */
    private File getCacheDir(Context ctx) {
        File cacheDir = new File(ctx.getCacheDir(), DIRECTORY_SCHEDULES_CACHE);
        try {
            if (!cacheDir.exists())
                cacheDir.mkdir();
        } catch (Exception e) {
            e.printStackTrace();
            cacheDir = null;
        }
        return cacheDir;
    }

    /**
     * The same Episode instance goes into both indexes. Each index drops an episode that equals
     * one it already holds, meaning the same start key and show id.
     */
    protected void addEpisode(Episode ep) {
        addEpisodeToShowIndex(ep);
        addEpisodeToDayIndex(ep);
    }

    /**
     * A show matches when its showId is the same reference as the episode's, or when both names
     * are non-null and equal. Otherwise a new Show is appended.
     */
    private void addEpisodeToShowIndex(Episode ep) {
        for (int i = 0; i < shows.size(); i++) {
            Show show = shows.get(i);
            if (show.showId == ep.showId || (show.showName != null && ep.showName != null) && show.showName.equals(ep.showName)) {
                show.addEpisode(ep);
                return;
            }
        }

        // if we've made it here, we've not found the show we have in memory.
        Show show = new Show(ep.showName, ep.showId);
        show.addEpisode(ep);
        shows.add(show);

    }

    /**
     * Maps a three-letter English weekday abbreviation to its full name. Any other token gives
     * null, and that null becomes the Day's long name.
     */
    private String getFullDayOfWeek(String shortName) {
        // Sun Apr 5 21:30:00 EDT 2009
        return (shortName.equals("Sun")) ? "Sunday" : (shortName.equals("Mon")) ? "Monday" : (shortName.equals("Tue")) ? "Tuesday" : (shortName.equals("Wed")) ? "Wednesday"
                : (shortName.equals("Thu")) ? "Thursday" : (shortName.equals("Fri")) ? "Friday" : (shortName.equals("Sat")) ? "Saturday" : null;

    }

    /**
     * Splits strStartTime on spaces only, so the time token "hh:mm:ss" and the zone each count as
     * one token. The order is weekday, month, day, time, zone, year. A missing token throws
     * NoSuchElementException and a non-numeric day or year throws NumberFormatException to the
     * caller. An unknown month becomes 0.
     */
    private void addEpisodeToDayIndex(Episode ep) {

        StringTokenizer strtok = new StringTokenizer(ep.strStartTime, " ");
        String shortDayOfWeek = strtok.nextToken();
        String longDayOfWeek = getFullDayOfWeek(shortDayOfWeek);
        int month = Episode.getMonthFromString(strtok.nextToken());
        int dayOfMonth = Integer.parseInt(strtok.nextToken());
        // Skips the "hh:mm:ss" token.
        strtok.nextToken();
        // Skips the time-zone token.
        strtok.nextToken();
        int year = Integer.parseInt(strtok.nextToken());
        // A day matches on day, month and year only. The weekday name is not compared.
        for (int i = 0; i < days.size(); i++) {
            Day day = days.get(i);
            if (day.dayOfMonth == dayOfMonth && day.year == year && day.month == month) {
                day.addEpisode(ep);
                return;
            }
        }

        // if we've made it here, we've not found the day we have in memory
        Day day = new Day(shortDayOfWeek, longDayOfWeek, dayOfMonth, month, year);
        day.addEpisode(ep);
        days.add(day);
    }

    /**
     * Takes the first show whose id equals showId and returns its episode at index 0. After sort()
     * that is the episode with the smallest start key. Returns null when no show matches or the
     * show has no episodes.
     */
    public Episode getMostRecentEpisodeByShowId(String showId) {

        // currently retrieving the most recently aired episode
        Episode ep = null;
        for (int i = 0; i < shows.size(); i++) {
            Show show = shows.get(i);
            if (show.showId.equals(showId)) {
                ep = show.getEpisode(0);
                break;
            }
        }
        return ep;
    }

    /**
     * Matches names case-insensitively and skips shows with a null name. It uses the same index-0
     * rule as the lookup by id.
     */
    public Episode getMostRecentEpisodeByShowName(String showName) {
        // currently retrieving the most recently aired episode
        Episode ep = null;
        for (int i = 0; i < shows.size(); i++) {
            Show show = shows.get(i);
            if (show.showName != null && show.showName.equalsIgnoreCase(showName)) {
                ep = show.getEpisode(0);
                break;
            }
        }
        return ep;
    }

    /**
     * Packs a Time into the decimal layout yyyyMMddHHmm used by Episode.lStartTime, so the two can
     * be compared with < and >=. Time.month is zero-based, hence the +1. For example, month index
     * 3, day 5 and 21:30 add 4*1000000 + 5*10000 + 21*100 + 30 = 4052130 below the year term.
     */
    private long buildTimeLong(Time t) {
        long retval = t.minute + (t.hour * 100L) + (t.monthDay * 10000L) + ((t.month + 1) * 1000000L) + (t.year * 100000000L);
        return retval;
    }

    /**
     * Only the first show whose name matches case-insensitively is scanned, in its current episode
     * order, which depends on whether sort() has run. The current time is read in the device's
     * default zone through Time.
     */
    public Episode getNextPrimetimeEp(String showName) {
        // first upcoming episode starting between 20:00 and 23:00, else the first listed one
        Episode ep = null;
        Time time = new Time();
        time.set(System.currentTimeMillis());
        long lCurTime = buildTimeLong(time);

        for (int i = 0; i < shows.size(); i++) {
            Show show = shows.get(i);
            if (show.showName != null && show.showName.equalsIgnoreCase(showName)) {
                for (int j = 0; j < show.episodes.size(); j++) {
                    Episode e = show.episodes.get(j);
                    // && binds before ||, so this reads (20 <= hour < 23) or (hour 23 and minute
                    // 0). Starts at 23:00 and 22:59 pass, while 23:30 and 19:59 fail.
                    if (e.getStartHour() >= 20 && e.getStartHour() < 23 || (e.getStartHour() == 23 && e.getStartMinute() == 0)) {
                        // Both sides use the packed layout. A start key ending 2130 on today's
                        // date is at or after a current key ending 2115, so it is chosen.
                        if (e.lStartTime >= lCurTime) {
                            ep = e;
                            break;
                        }
                    }
                }
                // Stops after the first matching show even when nothing was picked, so later shows
                // with the same name are not examined.
                break;
            }
        }
        if (ep == null) {
            ep = getMostRecentEpisodeByShowName(showName);
        }
        return ep;
    }

    /**
     * Compares ids with equals and returns the first match, or null when none matches.
     */
    public Show getShowById(String showId) {
        Show retShow = null;
        for (int i = 0; i < shows.size(); i++) {
            Show show = shows.get(i);
            if (show.showId.equals(showId)) {
                retShow = show;
                break;
            }
        }
        return retShow;
    }

    /**
     * Unlike the episode lookups by name, this comparison is exact and case-sensitive.
     */
    public Show getShowByName(String showName) {
        Show retShow = null;
        for (int i = 0; i < shows.size(); i++) {
            Show show = shows.get(i);
            if (show.showName.equals(showName)) {
                retShow = show;
                break;
            }
        }
        return retShow;
    }

    /**
     * Orders each show's and each day's episodes by start key, then orders days by their yyyymmdd
     * key. Any exception is swallowed, which can leave the lists partly sorted.
     */
    protected void sort() {
        try {
            synchronized (SCHEDULE_LOCK) {
                for (int i = 0; i < shows.size(); i++) {
                    Show s = shows.get(i);
                    s.sort();
                }
                for (int i = 0; i < days.size(); i++) {
                    Day d = days.get(i);
                    d.sort();
                }
                Collections.sort(days);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns at once, and the work runs on a new thread, so callers must not assume episodes are
     * on disk when it returns. Each episode failure is printed and the loop moves on to the next
     * one.
     */
    public void serialize() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    synchronized (SCHEDULE_LOCK) {
                        sort();
                        for (int i = 0; i < days.size(); i++) {
                            Day d = days.get(i);
                            for (int j = 0; j < d.episodes.size(); j++) {
                                try {
                                    Episode e = d.getEpisode(j);
                                    // Writes the episode to its own file and nulls most fields.
                                    // Later getters reload them from that file.
                                    e.writeSerialized();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        t.start();
    }

    /**
     * Returns the live list, not a copy, so callers see later clears and loads.
     */
    public ArrayList<Day> getAllDays() {
        return days;
    }

    /**
     * Decision order: fresh data in memory sends READY; stale data in memory goes to the network;
     * empty memory with no index file goes to the network; otherwise the index file is read. All
     * file reading runs on the caller's thread.
     */
    public void getSchedule(Handler handler) {
        File f = new File(cacheDir, FILE_SCHEDULES_INDEX);
        boolean loadFromNetwork = false;
        boolean sentLongLoadMsg = false;
        // A non-empty day list means a load has already filled memory.
        if (days.size() > 0) {
            if (System.currentTimeMillis() - lLastLoadTime > SCHEDULE_VALIDITY_TIME)
                loadFromNetwork = true;
            else
                handler.sendEmptyMessage(MSG_SCHEDULES_READY);
        } else {
            if (!f.exists()) {
                loadFromNetwork = true;
            } else {
                loadFromNetwork = true; // so that it will default to this unless we are successful at loading from
                // file cache
                FileInputStream fis = null;
                GZIPInputStream gis = null;
                DataInputStream ois = null;
                try {
                    // Sent before opening the file, and the flag stops a second copy if this path
                    // falls back to the network.
                    handler.sendEmptyMessage(MSG_SCHEDULE_LONG_LOAD_STARTS);
                    sentLongLoadMsg = true;
                    fis = new FileInputStream(f);
                    gis = new GZIPInputStream(fis);
                    ois = new DataInputStream(gis);
                    // Both indexes are emptied before reading. If reading fails midway, episodes
                    // already added stay and loadFromNetwork remains true.
                    days.clear();
                    shows.clear();

                    // load the last load time
                    lLastLoadTime = ois.readLong();
                    // For example, a stored time 90 minutes old gives 5,400,000 > 3,600,000, so
                    // the cache is treated as stale.
                    if (System.currentTimeMillis() - lLastLoadTime > SCHEDULE_VALIDITY_TIME) {
                        // cache is stale: drop it and fall through to the network load
                        try {
                            ois.close();
                        } catch (Exception e1) {
                        }
                        try {
                            fis.close();
                        } catch (Exception e1) {
                        }
                        try {
                            gis.close();
                        } catch (Exception e1) {
                        }
                        try {
                            // Removes the index file, then clear() empties the lists and deletes
                            // the cache files. loadFromNetwork is still true from the default set
                            // above.
                            f.delete();
                            clear();
                            File[] files = cacheDir.listFiles();
                            if (files != null) {
                                for (int i = 0; i < files.length; i++) {
                                    files[i].delete();
                                }
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "error while loading schedules from file cache", e);
                            loadFromNetwork = true;
                        }
                    } else {
                        // load the last modified header
                        strLastModifiedHeader = ois.readUTF();

                        // read the num of episodes
                        int numEpisodes = ois.readInt();
                        // The record fields are read in the order saveIndexFile writes them: file
                        // name, start string, start key, show name, show id. Empty strings come
                        // back as "", not null.
                        for (int i = 0; i < numEpisodes; i++) {
                            String fname = ois.readUTF();
                            String startTime = ois.readUTF();
                            long lStartTime = ois.readLong();
                            String showName = ois.readUTF();
                            String showId = ois.readUTF();

                            // The serialized constructor keeps the full details on disk until a
                            // getter needs them.
                            Episode ep = new Episode(lStartTime, startTime, showName, showId, fname, cacheDir);
                            addEpisode(ep);
                        }
                        // Set false only after every record was read without an exception.
                        loadFromNetwork = false;
                        handler.sendEmptyMessage(MSG_SCHEDULES_READY);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "error while loading schedules from file cache", e);
                    loadFromNetwork = true;
                } finally {
                    // Closing ois closes the whole chain, so the later closes do nothing or throw
                    // and are ignored. A stream that was never opened is null, and its close
                    // throws and is swallowed too.
                    try {
                        ois.close();
                    } catch (Exception e) {
                    }
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                    try {
                        gis.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        if (loadFromNetwork) {
            if (!sentLongLoadMsg)
                handler.sendEmptyMessage(MSG_SCHEDULE_LONG_LOAD_STARTS);
            // Passes the stored header, which may be null or "", together with this holder and the
            // cache directory.
            loadSchedulesFromNetwork(strLastModifiedHeader, handler);
        }

    }

    private void loadSchedulesFromNetwork(String lastModHdr, Handler handler) {
        ScheduleFactory.loadSchedules(context, handler, lastModHdr, this, cacheDir);
    }

    /**
     * Under the lock, empties both indexes and deletes every file in the cache directory,
     * including the index file and each episode's file. Exceptions are swallowed.
     */
    protected void clear() {
        try {
            synchronized (SCHEDULE_LOCK) {
                days.clear();
                shows.clear();
                File[] files = cacheDir.listFiles();
                for (int i = 0; i < files.length; i++) {
                    try {
                        files[i].delete();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the index file. The load time and header are stored in memory before writing, so
     * they change even if the write fails. Records follow day order, then each day's list order.
     */
    protected void saveIndexFile(long loadTime, String lastModHdr) {
        File f = new File(cacheDir, FILE_SCHEDULES_INDEX);
        FileOutputStream fos = null;
        GZIPOutputStream gos = null;
        DataOutputStream dos = null;
        try {
            if (f.exists())
                f.delete();
            f.createNewFile();
            fos = new FileOutputStream(f);
            gos = new GZIPOutputStream(fos);
            dos = new DataOutputStream(gos);

            lLastLoadTime = loadTime;
            strLastModifiedHeader = lastModHdr;

            dos.writeLong(lLastLoadTime);
            dos.writeUTF((strLastModifiedHeader != null) ? strLastModifiedHeader : "");
            // The count is summed in a first pass because it must come before the records, and
            // getSchedule loops on it.
            int totalEps = 0;
            for (int i = 0; i < days.size(); i++) {
                totalEps += days.get(i).getNumEpisodes();
            }
            dos.writeInt(totalEps);
            for (int i = 0; i < days.size(); i++) {
                Day d = days.get(i);
                for (int j = 0; j < d.getNumEpisodes(); j++) {
                    Episode ep = d.getEpisode(j);
                    // An episode already written to its file has dropped its start time and show id.
                    ep.checkForSerialization();
                    // writeUTF throws on null, so nulls are written as "" and read back as empty
                    // strings.
                    dos.writeUTF((ep.fileName != null) ? ep.fileName : "");
                    dos.writeUTF((ep.strStartTime != null) ? ep.strStartTime : "");
                    dos.writeLong(ep.lStartTime);
                    dos.writeUTF((ep.showName != null) ? ep.showName : "");
                    dos.writeUTF((ep.showId != null) ? ep.showId : "");
                }
            }
            dos.flush();
        } catch (Exception e) {
        } finally {
            // dos is closed first so the gzip stream is finished before the file stream closes.
            try {
                dos.close();
            } catch (Exception e) {
            }
            try {
                fos.close();
            } catch (Exception e) {
            }
            try {
                gos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * One airing of a show in one of two states: full in memory, or serialized, where most string
     * fields are null and the file named by makeFilename in cacheDir holds the full record. Public
     * getters restore the full state first. compareTo, the start-hour helpers and getFileName read
     * fields that both states keep.
     */
    public static class Episode implements Comparable<Episode> {
        /**
         * Packed decimal key yyyyMMddHHmm. It stays 0 when parsing fails, because it is assigned
         * only after every token is read.
         */
        private long lStartTime;
        private long lEndTime;
        private String episodeTitle, description;
        private String strEndTime, strAirTime, strAirDate, strStartTime;
        private String showName, showId;
        private int episodeNumber;
        private String fileName;
        /**
         * True when most string fields live only in the episode file.
         */
        private boolean isSerialized;
        private File cacheDir;

        /**
         * Builds an episode from a SAX element's attributes. A missing or non-numeric number
         * leaves episodeNumber at 0. The start and end strings are parsed, and then the file name
         * is fixed from the start key and show id.
         */
        public Episode(Attributes attr, File cacheDir) {
            this.cacheDir = cacheDir;
            this.showName = attr.getValue(ATTR_SHOW);
            this.showId = attr.getValue(ATTR_ID);
            this.episodeTitle = attr.getValue(ATTR_TITLE);
            episodeNumber = 0;
            String strEpNum = attr.getValue(ATTR_NUMBER);
            if (strEpNum != null) {
                try {
                    episodeNumber = Integer.parseInt(strEpNum);
                } catch (Exception e) {
                }
            }
            this.strStartTime = attr.getValue(ATTR_DATE);
            this.strEndTime = attr.getValue(ATTR_END_TIME);
            parseAndSetAirDateAndTime(strStartTime, strEndTime);
            makeFilename();
        }

        /**
         * Builds an episode from an index row. It starts serialized, so lEndTime stays 0 and
         * title, description and similar fields stay null until the first getter reads the file.
         */
        public Episode(long lStart, String startTime, String showname, String showid, String filename, File cacheDir) {
            this.lStartTime = lStart;
            this.strStartTime = startTime;
            this.showName = showname;
            this.showId = showid;
            this.fileName = filename;
            this.isSerialized = true;
            this.cacheDir = cacheDir;
        }

        /**
         * Splitting on space and colon yields eight tokens per string: weekday, month, day, hour,
         * minute, second, zone, year. Any failure is printed and swallowed, and the fields not yet
         * assigned keep their earlier values.
         */
        private void parseAndSetAirDateAndTime(String startTime, String endTime) {
            try {
                StringTokenizer strtokStart = new StringTokenizer(startTime, " :");
                StringTokenizer strtokEnd = new StringTokenizer(endTime, " :");
                // in the format:
                // Sat Apr 18 00:00:00 EDT 2009

                // vars used to sort
                int monthStart, monthEnd, dayStart, dayEnd, hourStart, hourEnd, minuteStart, minuteEnd, yearStart, yearEnd;

                // times for display
                String dayOfWeekStart, strMonthStart, strMonthEnd;

                dayOfWeekStart = strtokStart.nextToken();
                strtokEnd.nextToken();
                strMonthStart = strtokStart.nextToken();
                strMonthEnd = strtokEnd.nextToken();
                monthStart = getMonthFromString(strMonthStart);
                monthEnd = getMonthFromString(strMonthEnd);
                dayStart = Integer.parseInt(strtokStart.nextToken());
                dayEnd = Integer.parseInt(strtokEnd.nextToken());
                hourStart = Integer.parseInt(strtokStart.nextToken());
                hourEnd = Integer.parseInt(strtokEnd.nextToken());
                minuteStart = Integer.parseInt(strtokStart.nextToken());
                minuteEnd = Integer.parseInt(strtokEnd.nextToken());
                Integer.parseInt(strtokStart.nextToken()); // seconds
                Integer.parseInt(strtokEnd.nextToken()); // seconds
                strtokStart.nextToken(); // discard TZ
                strtokEnd.nextToken(); // discard TZ
                yearStart = Integer.parseInt(strtokStart.nextToken());
                yearEnd = Integer.parseInt(strtokEnd.nextToken());

                // The month is 1-based from getMonthFromString. Month 4, day 18 and 00:00 add
                // 4*1000000 + 18*10000 + 0 + 0 = 4180000 below the year term.
                lStartTime = minuteStart + (hourStart * 100l) + (dayStart * 10000l) + (monthStart * 1000000l) + (yearStart * 100000000l);
                lEndTime = minuteEnd + (hourEnd * 100l) + (dayEnd * 10000l) + (monthEnd * 1000000l) + (yearEnd * 100000000l);

                // create a string that looks like this for display:
                // Thu. Apr. 16, 2009
                strAirDate = dayOfWeekStart + ". " + strMonthStart + ". " + dayStart + ", " + yearStart;
                int hoursDiff = hourEnd - hourStart;
                // The length in minutes comes from field differences, e.g. 21:30 to 22:00 on the
                // same day is 0*1440 + 1*60 - 30 = 30. A show that ends in the next month ends on
                // its first day, one day after the start.
                int length = (((monthEnd == monthStart) ? dayEnd - dayStart : 1) * 24 * 60) + (hoursDiff * 60) + (minuteEnd - minuteStart);
                // create a string that looks like this for display:
                // 7:30PM E/P(30mins)
                boolean isPm = false;
                // Converts to a 12-hour clock: 13 to 23 become 1 to 11 PM, 12 stays 12 PM, and 0
                // becomes 12 AM below. For example, 0:05 becomes "12:05AM".
                if (hourStart > 12) {
                    isPm = true;
                    hourStart -= 12;
                } else if (hourStart == 12)
                    isPm = true;
                // Pads one-digit minutes, so 5 becomes "05".
                String strMinStart = "" + minuteStart;
                if (strMinStart.length() == 1)
                    strMinStart = "0" + strMinStart;
                if (hourStart == 0)
                    hourStart = 12;
                strAirTime = hourStart + ":" + strMinStart + (isPm ? "PM" : "AM") + " E/P" + "(" + length + "mins)";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Maps three-letter English month abbreviations, ignoring case, to 1 through 12. Null or
         * any other text gives 0. The holder also uses this for its day index.
         */
        private final static int getMonthFromString(String month) {
            if (month != null) {
                if (month.equalsIgnoreCase("Jan"))
                    return 1;
                else if (month.equalsIgnoreCase("Feb"))
                    return 2;
                else if (month.equalsIgnoreCase("Mar"))
                    return 3;
                else if (month.equalsIgnoreCase("Apr"))
                    return 4;
                else if (month.equalsIgnoreCase("May"))
                    return 5;
                else if (month.equalsIgnoreCase("Jun"))
                    return 6;
                else if (month.equalsIgnoreCase("Jul"))
                    return 7;
                else if (month.equalsIgnoreCase("Aug"))
                    return 8;
                else if (month.equalsIgnoreCase("Sep"))
                    return 9;
                else if (month.equalsIgnoreCase("Oct"))
                    return 10;
                else if (month.equalsIgnoreCase("Nov"))
                    return 11;
                else if (month.equalsIgnoreCase("Dec"))
                    return 12;
            }
            return 0;
        }

        /**
         * Restores first so the new description is not overwritten when a later getter would
         * reload the file.
         */
        protected void setDescription(String str) {
            checkForSerialization();
            this.description = str;
        }

        /**
         * If the episode file cannot be read, the flag stays set, this returns what is in memory
         * (null for dropped fields), and the next call tries again.
         */
        public String getDescription() {
            checkForSerialization();
            return description;
        }

        public int getEpisodeNumber() {
            checkForSerialization();
            return episodeNumber;
        }

        public String getEpisodeTitle() {
            checkForSerialization();
            return episodeTitle;
        }

        public String getAirTime() {
            checkForSerialization();
            return strAirTime;
        }

        public String getAirDate() {
            checkForSerialization();
            return strAirDate;
        }

        public String getShowName() {
            checkForSerialization();
            // showName is kept when serialized, but the call still restores the other fields.
            return showName;
        }

        /**
         * Orders by start key ascending. No restore is needed because lStartTime survives
         * serialization.
         */
        public int compareTo(Episode another) {
            return (lStartTime > another.lStartTime ? 1 : (lStartTime < another.lStartTime ? -1 : 0));
        }

        /**
         * Two episodes of the same show with the same start key count as equal. Show and Day use
         * this to drop duplicates. hashCode is not overridden to match.
         */
        public boolean equals(Object o) {
            if (o != null) {
                if (o instanceof Episode) {
                    Episode e = (Episode) o;
                    // TextUtils.equals treats two null ids as equal. When the key and id do not
                    // both match, the result falls back to identity.
                    if (this.lStartTime == e.lStartTime && TextUtils.equals(showId, e.showId))
                        return true;
                }
            }
            return super.equals(o);
        }

        /**
         * The write order must match unSerialize(DataInputStream): two longs, four strings, title,
         * int, description, name, id. Fields are nulled only after every write succeeds. The start
         * key, end key, number, showName and fileName are kept.
         */
        public synchronized void writeSerialized(DataOutputStream out) throws IOException {

            out.writeLong(lStartTime);
            out.writeLong(lEndTime);
            out.writeUTF((strAirTime != null) ? strAirTime : "");
            out.writeUTF((strAirDate != null) ? strAirDate : "");
            out.writeUTF((strStartTime != null) ? strStartTime : "");
            out.writeUTF((strEndTime != null) ? strEndTime : "");
            out.writeUTF((episodeTitle != null) ? episodeTitle : "");
            out.writeInt(episodeNumber);
            out.writeUTF((description != null) ? description : "");
            out.writeUTF((showName != null) ? showName : "");
            out.writeUTF((showId != null) ? showId : "");

            showId = null;
            description = null;
            episodeTitle = null;
            strEndTime = null;
            strStartTime = null;
            strAirDate = null;
            strAirTime = null;
            isSerialized = true;
        }

        /**
         * Does nothing when already serialized. If the file write fails before the inner call
         * completes, the fields stay in memory and the flag stays false.
         */
        public synchronized void writeSerialized() throws IOException {
            if (isSerialized)
                return;
            File f = new File(cacheDir, makeFilename());
            FileOutputStream fos = null;
            GZIPOutputStream gos = null;
            DataOutputStream dos = null;
            try {
                // The file is deleted and recreated so the old content does not remain.
                if (f.exists())
                    f.delete();
                f.createNewFile();
                fos = new FileOutputStream(f);
                gos = new GZIPOutputStream(fos);
                dos = new DataOutputStream(gos);
                this.writeSerialized(dos);
                dos.flush();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing dos first finishes the gzip trailer before the file stream closes. The
                // later closes then do nothing or throw and are ignored.
                try {
                    dos.close();
                } catch (Exception e) {
                }
                try {
                    fos.close();
                } catch (Exception e) {
                }
                try {
                    gos.close();
                } catch (Exception e) {
                }
            }
        }

        /**
         * The file name is fixed on first use and reused afterwards. It is the start key and the
         * show id when a start key is set, otherwise the current milliseconds plus ".ep".
         */
        private String makeFilename() {
            if (fileName != null)
                return fileName;

            // A start key K and show id "abc" give "K_abc". A null id gives "K_null".
            if (lStartTime != 0l)
                fileName = "" + lStartTime + "_" + showId;
            else
                fileName = "" + System.currentTimeMillis() + ".ep";

            return fileName;
        }

        /**
         * Clears the flag only after the whole record is read. On failure, fields read before the
         * error keep their new values and the episode stays serialized.
         */
        private void unSerialize() {
            File file = new File(cacheDir, makeFilename());
            FileInputStream fis = null;
            GZIPInputStream gis = null;
            DataInputStream ois = null;
            try {
                fis = new FileInputStream(file);
                gis = new GZIPInputStream(fis);
                ois = new DataInputStream(gis);
                unSerialize(ois);
                isSerialized = false;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                try {
                    ois.close();
                } catch (Exception e) {
                }
                try {
                    fis.close();
                } catch (Exception e) {
                }
                try {
                    gis.close();
                } catch (Exception e) {
                }
            }

        }

        /**
         * Reads fields in the exact order writeSerialized(DataOutputStream) wrote them.
         */
        private void unSerialize(DataInputStream dis) throws IOException {
            lStartTime = dis.readLong();
            lEndTime = dis.readLong();
            strAirTime = dis.readUTF();
            strAirDate = dis.readUTF();
            strStartTime = dis.readUTF();
            strEndTime = dis.readUTF();
            episodeTitle = dis.readUTF();
            episodeNumber = dis.readInt();
            description = dis.readUTF();
            showName = dis.readUTF();
            showId = dis.readUTF();
        }

        /**
         * Synchronized on the episode, the same monitor as both writeSerialized methods, so a
         * reload cannot interleave with a background write or with another getter's reload.
         */
        private synchronized void checkForSerialization() {
            if (isSerialized) {
                unSerialize();
            }
        }

        protected int getStartHour() {
            // The cast applies to key/100 before the modulo. A key ending 2130 gives ...21, and %
            // 100 leaves 21.
            return (int) (lStartTime / 100l) % 100;
        }

        protected int getStartMinute() {
            // The last two digits of the key, so a key ending 2130 gives 30.
            return (int) (lStartTime % 100l);
        }

        public String getFileName() {
            // Reads the field directly, with no restore, because both states keep it.
            return fileName;
        }
    }

    /**
     * Groups one show's episodes. The order is insertion order until sort() puts them in ascending
     * start-key order.
     */
    public static class Show {

        public Episode getEpisode(int idx) {
            // Returns null for an out-of-range index, unlike Day.getEpisode, which throws.
            Episode ep = null;
            if (idx >= 0 && idx < episodes.size())
                ep = episodes.get(idx);
            return ep;
        }

        private String showName, showId;
        private ArrayList<Episode> episodes;

        protected Show(String showName, String showId) {
            this.showId = showId;
            this.showName = showName;
            episodes = new ArrayList<Episode>();
        }

        /**
         * Linear duplicate check using Episode.equals. A null episode never matches, so it is
         * appended.
         */
        private void addEpisode(Episode ep) {
            for (int i = 0; i < episodes.size(); i++) {
                Episode e = episodes.get(i);
                if (ep != null && e != null && ep.equals(e))
                    return;
            }

            // if we've made it here, the episode isn't in the list, so we need to add it to the list
            episodes.add(ep);
        }

        protected void sort() {
            Collections.sort(episodes);
        }
    }

    /**
     * One calendar date and its episodes. Days compare by a yyyymmdd integer, and the weekday
     * names are carried only for display.
     */
    public static class Day implements Comparable<Day> {
        private int dayOfMonth, year, month, sortableTime;
        private String longDayOfWeek, shortDayOfWeek;
        private ArrayList<Episode> episodes;

        public Day(String shortDayOfWeek, String longDayOfWeek, int dayOfMonth, int month, int year) {
            this.month = month;
            this.year = year;
            this.dayOfMonth = dayOfMonth;
            this.longDayOfWeek = longDayOfWeek;
            this.shortDayOfWeek = shortDayOfWeek;
            // Computes year*10000 + month*100 + day. Month 4 and day 18 add 418, so with months 1
            // to 12 and days 1 to 31, later dates always compare larger.
            this.sortableTime = (year * 100 * 100) + (month * 100) + dayOfMonth;
            episodes = new ArrayList<Episode>();
        }

        private void addEpisode(Episode ep) {
            for (int i = 0; i < episodes.size(); i++) {
                Episode e = episodes.get(i);
                if (ep != null && e != null && ep.equals(e))
                    return;
            }

            // if we've made it here, the episode isn't in the list, so we need to add it to the list
            episodes.add(ep);
        }

        public int compareTo(Day another) {
            return (sortableTime > another.sortableTime ? 1 : (sortableTime < another.sortableTime ? -1 : 0));
        }

        protected void sort() {
            Collections.sort(episodes);
        }

        public int getDayOfMonth() {
            return dayOfMonth;
        }

        public String getLongDayOfWeek() {
            return longDayOfWeek;
        }

        public String getShortDayOfWeek() {
            return shortDayOfWeek;
        }

        public int getYear() {
            return year;
        }

        /**
         * Returns the full English name for months 1 through 12. The 0 produced by an unknown
         * abbreviation gives null.
         */
        public String getMonth() {
            String s = null;
            switch (month) {
            case 1:
                s = "January";
                break;
            case 2:
                s = "February";
                break;
            case 3:
                s = "March";
                break;
            case 4:
                s = "April";
                break;
            case 5:
                s = "May";
                break;
            case 6:
                s = "June";
                break;
            case 7:
                s = "July";
                break;
            case 8:
                s = "August";
                break;
            case 9:
                s = "September";
                break;
            case 10:
                s = "October";
                break;
            case 11:
                s = "November";
                break;
            case 12:
                s = "December";
                break;
            }
            return s;
        }

        public Episode getEpisode(int idx) {
            // Throws IndexOutOfBoundsException for a bad index.
            return episodes.get(idx);
        }

        public int getNumEpisodes() {
            // saveIndexFile uses this for both the count it writes and the record loop.
            return episodes.size();
        }

    }
}

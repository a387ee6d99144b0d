/*
 * Stand-in for the maker's client library (rhythm.android.stats), written from the app's calls:
 * records usage stats. Here each stat is written to the log.
 */
package rhythm.android.stats;

import android.util.Log;

public class RhythmStatsGatherer {
    private static final String LOGTAG = "RhythmStats";

    private RhythmStatsGatherer() {
    }

    /** Records one stat; any of the strings may be null. Safe from any thread. */
    public static void recordStat(int code, String a, String b, String c, String d) {
        Log.i(LOGTAG, code + "|" + a + "|" + b + "|" + c + "|" + d);
    }
}

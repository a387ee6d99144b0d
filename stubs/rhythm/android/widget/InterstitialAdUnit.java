/*
 * Stand-in for the maker's client library (rhythm.android.widget), written from the app's calls:
 * the interstitial ad configuration from the guide, an <adunit type="interstitial"> element whose
 * attributes rhythm_weight, admob_weight and mm_weight give how often each ad network is picked
 * on a screen change (missing ones count 0).
 */
package rhythm.android.widget;

import rhythm.android.epg.Element;

public class InterstitialAdUnit {
    private static volatile InterstitialAdUnit screenChange;

    private final int rhythmWeight;
    private final int addMobWeight;
    private final int mmWeight;

    private InterstitialAdUnit(Element adUnit) {
        rhythmWeight = weight(adUnit, "rhythm_weight");
        addMobWeight = weight(adUnit, "admob_weight");
        mmWeight = weight(adUnit, "mm_weight");
    }

    private static int weight(Element adUnit, String name) {
        Double value = adUnit.getNumericAttribute(name);
        return value == null || value < 0 ? 0 : value.intValue();
    }

    public static void initialize(Element adUnit) {
        screenChange = adUnit == null ? null : new InterstitialAdUnit(adUnit);
    }

    /** The unit for screen changes, or null when the guide had none. */
    public static InterstitialAdUnit screenChangeinstance() {
        return screenChange;
    }

    /** The sum of the three weights. */
    public int getTotalWeight() {
        return rhythmWeight + addMobWeight + mmWeight;
    }

    public int getRhythmWeight() {
        return rhythmWeight;
    }

    public int getAddMobWeight() {
        return addMobWeight;
    }

    public int getMmWeight() {
        return mmWeight;
    }
}

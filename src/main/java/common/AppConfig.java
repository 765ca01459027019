package common;

import clinical.FaqCatalog;

/**
 * This build's configuration of the clinical screens: the readings chart is shown during a
 * challenge, and the help screen lists the food challenge FAQ.
 */
public class AppConfig {
    private static final boolean CHART_HIDDEN = false;
    private static final int FAQ_SET_ID = FaqCatalog.CHALLENGE_FAQ;

    public boolean isChartHidden() {
        return CHART_HIDDEN;
    }

    public int getFaqSetId() {
        return FAQ_SET_ID;
    }
}

package app.ui2;

/**
 * One stage of the six-week plan as StageDescriptionAdapter shows it: its title, its state
 * (a localized "complete", "in progress" or "not started") and its bulleted descriptions.
 */
public class StageItem {
    public final String title;
    public final String state;
    public final String[] descriptions;

    public StageItem(String title, String state, String[] descriptions) {
        this.title = title;
        this.state = state;
        this.descriptions = descriptions;
    }
}

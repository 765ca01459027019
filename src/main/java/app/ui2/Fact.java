package app.ui2;

/**
 * A fact card: the fact text and the longer detail shown by "see more" (empty when there is none).
 */
public class Fact {
    private final String text;
    private final String detail;

    public Fact(String text, String detail) {
        this.text = text;
        this.detail = detail;
    }

    public String getText() {
        return text;
    }

    public String getDetail() {
        return detail;
    }
}

/*
 * Pairs a question string id and an answer string id with an icon id, which starts as the down
 * arrow, and an optional item list for ItemSource. getItems returns null until setItems is called,
 * and setIconRes lets a caller replace the icon.
 */
package app.challenges.ui;

import com.prirovo.healthcare.R;

import java.util.List;

import app.model.ItemSource;

public class QuestionItem implements ItemSource {

    private int questionRes;
    private int answerRes;
    private int iconRes;
    private List<Object> items;

    public QuestionItem(int question, int answer) {
        questionRes = question;
        answerRes = answer;
        iconRes = R.drawable.ic_arrow_down;

    }

    @Override
    public List<Object> getItems() {
        return items;
    }

    public int getAnswerRes() {
        return answerRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getQuestionRes() {
        return questionRes;
    }

    public void setItems(List<Object> items) {
        this.items = items;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }
}

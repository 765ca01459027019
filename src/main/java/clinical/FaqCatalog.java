package clinical;

import android.content.Context;

import com.prirovo.healthcare.CustomApplication;

import java.util.ArrayList;
import java.util.List;

import app.challenges.ui.ChallengeKey;
import app.challenges.ui.DailyQuestionBank;
import app.challenges.ui.FaqBank;
import app.challenges.ui.QuestionItem;

/**
 * One of the app's FAQ banks, chosen by set id: the daily-question FAQ, or the food challenge FAQ
 * for any other id. Each question carries its answer text as its one child item.
 */
public class FaqCatalog {
    public static final int CHALLENGE_FAQ = 0;
    public static final int DAILY_QUESTION_FAQ = 1;

    private final List<QuestionItem> items;

    private FaqCatalog(List<QuestionItem> items) {
        this.items = items;
    }

    public static FaqCatalog load(int setId) {
        Context context = CustomApplication.getAppContext();
        List<QuestionItem> questions = setId == DAILY_QUESTION_FAQ
                ? DailyQuestionBank.getInstance(context).getQuestions()
                : FaqBank.getInstance(context).getQuestions();
        for (QuestionItem question : questions) {
            List<Object> answer = new ArrayList<>();
            answer.add(new ChallengeKey(context.getString(question.getAnswerRes())));
            question.setItems(answer);
        }
        return new FaqCatalog(questions);
    }

    public List<QuestionItem> getItems() {
        return items;
    }
}

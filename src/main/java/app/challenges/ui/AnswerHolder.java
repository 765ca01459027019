/*
 * Keeps the answer TextView of a row, looked up once in the constructor so binding code can set
 * its text directly.
 */
package app.challenges.ui;

import android.view.View;
import android.widget.TextView;

import com.prirovo.healthcare.R;

import app.expand.PlainViewHolder;

public class AnswerHolder extends PlainViewHolder {

    public TextView answerText;

    public AnswerHolder(View v) {
        super(v);
        answerText = (TextView) v.findViewById(R.id.tvAnswer);
    }

}

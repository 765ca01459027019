/*
 * Carries an answer to question qid with its answered-on key. The fields are package-private, and
 * only the key has a public getter.
 */
package com.prirovo.healthcare.DataTypes;

public class UpdateAnswer {
    int qid;
    long answered_on_key;
    String answer;

    public UpdateAnswer(int qid, long answered_on_key, String answer) {
        this.qid = qid;
        this.answered_on_key = answered_on_key;
        this.answer = answer;
    }

    public long getAnswered_on_key() {
        return this.answered_on_key;
    }
}

/*
 * Mutable holder for the fermentation scores of one test, identified by its creation timestamp,
 * with an overall score and separate h2 and ch4 scores. Fields are public and also exposed through
 * plain getters and setters. No validation and no relation between the three scores is enforced
 * here.
 */
package com.prirovo.healthcare.DataTypes;

public class FermentationScore {
    public long test_created_on;
    public float fermentation_score;
    public float fermentation_score_h2;
    public float fermentation_score_ch4;

    /**
     * Takes the scores in field order: overall, then h2, then ch4.
     */
    public FermentationScore(long test_created_on, float fermentation_score, float fermentation_score_h2, float fermentation_score_ch4) {
        this.test_created_on = test_created_on;
        this.fermentation_score = fermentation_score;
        this.fermentation_score_h2 = fermentation_score_h2;
        this.fermentation_score_ch4 = fermentation_score_ch4;
    }

    public long getTest_created_on() {
        return test_created_on;
    }

    public float getFermentation_score() {
        return fermentation_score;
    }

    public float getFermentation_score_h2() {
        return fermentation_score_h2;
    }

    public float getFermentation_score_ch4() {
        return fermentation_score_ch4;
    }

    public void setTest_created_on(long test_created_on) {
        this.test_created_on = test_created_on;
    }

    public void setFermentation_score(float fermentation_score) {
        this.fermentation_score = fermentation_score;
    }

    public void setFermentation_score_h2(float fermentation_score_h2) {
        this.fermentation_score_h2 = fermentation_score_h2;
    }

    public void setFermentation_score_ch4(float fermentation_score_ch4) {
        this.fermentation_score_ch4 = fermentation_score_ch4;
    }
}

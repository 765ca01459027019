/*
 * Mutable pair of an int day and a float score, read and written through plain getters and
 * setters.
 */
package com.prirovo.healthcare.DataTypes;

public class DayScore {

    int Day;
    float Score;

    public DayScore(int day, float score) {

        Day = day;
        Score = score;

    }

    public int getDay() {
        return Day;
    }

    public float getScore() {
        return Score;
    }

    public void setDay(int day) {
        Day = day;
    }

    public void setScore(float score) {
        Score = score;
    }
}

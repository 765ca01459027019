/*
 * Holds a count of logs and their average, with getters and setters; the fields are
 * package-private, so other packages go through the accessors.
 */
package com.prirovo.healthcare.DataTypes;

public class Poop {

    int number_of_logs;
    float average;

    public Poop(int number_of_logs, float average) {
        this.number_of_logs = number_of_logs;
        this.average = average;
    }

    public int getNumber_of_logs() {
        return number_of_logs;
    }

    public float getAverage() {
        return average;
    }

    public void setNumber_of_logs(int number_of_logs) {
        this.number_of_logs = number_of_logs;
    }

    public void setAverage(float average) {
        this.average = average;
    }
}

package com.prirovo.healthcare.DataTypes;

/**
 * A star rating (1-5) the user gave the app, with optional feedback text, sent to insert_reviews.
 */
public class UserReview {
    public long created_on;
    public int rating;
    public String text;

    public UserReview(long created_on, int rating, String text) {
        this.created_on = created_on;
        this.rating = rating;
        this.text = text;
    }
}

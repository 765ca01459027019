/*
 * Holds a photo reference with its timestamp; one constructor fills label, photo and thumbnail,
 * the other only uri, leaving the other strings null.
 */
package com.prirovo.healthcare.DataTypes;

public class Photo {

    public String uri;
    public String label;
    public String photo;
    public String thumbnail;
    public long timestamp;

    public Photo(long timestamp, String label, String photo, String thumbnail) {
        this.timestamp = timestamp;
        this.label = label;
        this.photo = photo;
        this.thumbnail = thumbnail;
    }

    public Photo(String uri, long timestamp) {
        this.uri = uri;
        this.timestamp = timestamp;
    }
}

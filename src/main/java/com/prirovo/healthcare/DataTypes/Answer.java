/*
 * Carries one answer to a question between Android components as a Parcelable. writeToParcel
 * writes qid, uid, answered_on and then answer, and the protected constructor reads them back
 * through CREATOR in that same order, so both sides must change together.
 */
package com.prirovo.healthcare.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

public class Answer implements Parcelable {
    public int qid;
    public long uid;
    public long answered_on;
    public String answer;

    public String getAnswer(){
        return answer;
    }

    /**
     * uid arrives as an int and widens into the long field.
     */
    public Answer(int qid, int uid, long answered_on, String answer){
        this.qid = qid;
        this.uid = uid;
        this.answered_on = answered_on;
        this.answer = answer;
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.qid);
        dest.writeLong(this.uid);
        dest.writeLong(this.answered_on);
        dest.writeString(this.answer);
    }

    /**
     * Placeholder with answered_on 0 and an empty answer string.
     */
    public Answer(int qid, int uid){
        this.qid = qid;
        this.uid = uid;
        this.answered_on = 0;
        this.answer = "";
    }

    protected Answer(Parcel in) {
        this.qid = in.readInt();
        this.uid = in.readLong();
        this.answered_on = in.readLong();
        this.answer = in.readString();
    }

    public static final Creator<Answer> CREATOR = new Creator<Answer>() {
        @Override
        public Answer createFromParcel(Parcel source) {
            return new Answer(source);
        }

        @Override
        public Answer[] newArray(int size) {
            return new Answer[size];
        }
    };
}

/*
 * Holds an anchor position index and an optional rectangle and moves them through an Android
 * Parcel. writeToParcel writes the index and then the rect, and the parcel constructor reads them
 * back in that same order, so the two must change together. Both constructors are private, so
 * other classes get instances only through CREATOR.
 */
package anchor;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class AnchorState implements Parcelable {
    private Integer position = 0;
    private Rect anchorRect;


    /**
     * Get the current anchor position index.
     * @return The anchor position index, may be `null`.
     */
    public Integer getPosition() {
        return this.position;
    }

    /**
     * Set the anchor position index.
     */
    public void setPosition(Integer index) {
        this.position = index;
    }


    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "AnchorState. Position = %d, Rect = %s",
                position, String.valueOf(anchorRect));
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // writeInt takes a primitive, so a null index is written as -1; an index of 3 is written
        // as 3.
        parcel.writeInt(this.position == null ? -1 : this.position);
        parcel.writeParcelable(this.anchorRect, 0);
    }

    private AnchorState() {
    }

    public static final Creator<AnchorState> CREATOR = new Creator<AnchorState>() {
        @Override
        public AnchorState createFromParcel(Parcel parcel) {
            return new AnchorState(parcel);
        }

        @Override
        public AnchorState[] newArray(int size) {
            return new AnchorState[size];
        }
    };

    private AnchorState(Parcel parcel) {
        final int position = parcel.readInt();
        // Turns -1 back into null, so an index that really was -1 also comes back as null.
        this.position = position == -1 ? null : position;
        this.anchorRect = parcel.readParcelable(AnchorState.class.getClassLoader());
    }
}

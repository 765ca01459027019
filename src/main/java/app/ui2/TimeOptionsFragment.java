/*
 * Holds two public constant arrays of four options each and has no behaviour.
 */
package app.ui2;

import androidx.fragment.app.Fragment;

public class TimeOptionsFragment extends Fragment {

    public static final int[] timeOptions = new int[]{120, 180, 240, 300};
    public static final int[] servingOptions = new int[]{4, 6, 8, 10};

}

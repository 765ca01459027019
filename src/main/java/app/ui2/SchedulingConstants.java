/*
 * Holds two index-paired static arrays: minute options 15 and 30 matched with option ids 1 and 2.
 */
package app.ui2;

import androidx.fragment.app.Fragment;

public class SchedulingConstants extends Fragment {
    final static public int[]minuteOptions = new int[]{
            15,
            30
    };
    final static public int[]optionIds = new int[]{
            1, 2
};
}

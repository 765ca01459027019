/*
 * Contract for a host that exposes its fragment manager and shows tagged fragments, optionally on
 * the back stack.
 */
package app.ui2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public interface FragmentHost2 {

    FragmentManager getSupportFragmentManager();

    void displayFragment(Fragment fragment, String tag, boolean addToBackStack);

}

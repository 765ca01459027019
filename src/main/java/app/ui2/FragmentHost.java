/*
 * Adds a refresh call to the HostActivity contract.
 */
package app.ui2;

public interface FragmentHost extends HostActivity {
    void refresh();
}

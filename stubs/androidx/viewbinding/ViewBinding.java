// Stand-in for androidx.databinding:viewbinding (not served here): the interface that the generated binding
// classes inside the Balloon library implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}

/*
 * Contract that the baseline summary helpers cast their activity to, supplying a user id and data
 * access.
 */
package app.ui2;

import android.content.Context;

import data.DatabaseHelper;

public interface HostActivity {
    DatabaseHelper getSession();
    Context getApplicationContext();
    int getUserId();
}

package com.prirovo.healthcare.DfuLibrary.dfu;

import android.app.Activity;

import com.prirovo.healthcare.DFUActivity;

/**
 * The firmware update service DFUActivity starts: the Nordic DFU service, whose progress
 * notification opens the update screen.
 */
public class DfuBaseService extends no.nordicsemi.android.dfu.DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DFUActivity.class;
    }
}

package com.teldavel.meshbdfu.ui.Service;

import android.app.Activity;

import com.teldavel.meshbdfu.ui.Activity.ProcessActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The app's service for Nordic's DFU library, which ProcessService starts for each update.
 */
public class DFUService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return ProcessActivity.class;
    }
}

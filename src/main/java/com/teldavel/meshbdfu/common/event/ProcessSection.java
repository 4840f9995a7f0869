/*
 * Mutable record of one process run's settings: the process type code, the firmware file Uri, a
 * version string, and flags for forced download, secure DFU and check mode. Each field starts as
 * 0, null or false until its setter is called.
 */
package com.teldavel.meshbdfu.common.event;

import android.net.Uri;

public class ProcessSection {
    /**
     * An int code stored with no validation.
     */
    private int processType;
    private boolean isCheckForceDown;
    /**
     * Null until set, so readers must handle a missing file.
     */
    private Uri uriFileName;
    private boolean isSecureDfu;
    private String strVersion;
    private boolean isCheckMode;

    public boolean isCheckMode() {
        return isCheckMode;
    }

    public void setCheckMode(boolean checkMode) {
        isCheckMode = checkMode;
    }

    public boolean isSecureDfu() {
        return isSecureDfu;
    }

    public void setSecureDfu(boolean secureDfu) {
        isSecureDfu = secureDfu;
    }

    public String getStrVersion() {
        return strVersion;
    }

    public void setStrVersion(String strVersion) {
        this.strVersion = strVersion;
    }

    public Uri getUriFileName() {
        return uriFileName;
    }

    public void setUriFileName(Uri uriFileName) {
        this.uriFileName = uriFileName;
    }

    public boolean isCheckForceDown() {
        return isCheckForceDown;
    }

    public void setCheckForceDown(boolean checkForceDown) {
        isCheckForceDown = checkForceDown;
    }

    public int getProcessType() {
        return processType;
    }

    public void setProcessType(int processType) {
        this.processType = processType;
    }
}

/*
 * Builds the app's status-bar notifications and, where the platform needs one, the notification
 * channel they post to. The constructor registers the channel at once, so a channel notification
 * built later finds its channel already in place. The notification manager is looked up on first
 * use and cached in a field that the channel setup and any later caller share. Two builders give
 * the same ongoing, non-cancelable notification: one tied to the channel ID and one built without
 * a channel.
 */
package com.teldavel.meshbdfu.common.constant;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.teldavel.meshbdfu.R;

/**
 * Extends ContextWrapper so getSystemService, getString and getApplicationContext resolve against
 * whatever Context is passed in.
 */
public class NotificationUtils extends ContextWrapper {
    /**
     * Used both as the channel ID at creation and as the channel the notification built by
     * getAndroidChannelNotification is posted to, so both must keep the same value.
     */
    public static final String CHANNEL_ID = "com.teldavel.meshbdfu";
    public static final String CHANNEL_NAME = "MESHB";
    /**
     * Null until getManager first runs, then reused.
     */
    private NotificationManager mManager;

    public NotificationUtils(Context base) {
        super(base);
        // Runs on every construction; re-creating a channel whose ID already exists does not reset
        // the user's settings for it.
        createChannels();
    }

    public void createChannels() {
        // NotificationChannel exists only from API 26, so this branch must stay guarded by the
        // version check.
        if (Utils.checkIfVersionIsOreoOrAbove()) {
            // create android channel
            NotificationChannel androidChannel = new NotificationChannel(CHANNEL_ID,
                                                                         CHANNEL_NAME,
                                                                         NotificationManager.IMPORTANCE_DEFAULT);
            // Sets whether notifications posted to this channel should display notification lights
            androidChannel.enableLights(false);
            // Sets whether notification posted to this channel should vibrate.
            androidChannel.enableVibration(false);
            // Sets the notification light color for notifications posted to this channel
            androidChannel.setLightColor(Color.GREEN);
            // Sets whether notifications posted to this channel appear on the lockscreen or not
            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            getManager().createNotificationChannel(androidChannel);
        }
    }

    /**
     * Lazy getter; the first call fetches the system service and later calls return the same
     * instance.
     */
    public NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    /**
     * The two-argument Notification.Builder constructor below needs API 26, so callers must check
     * the version before calling this.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification getAndroidChannelNotification() {
        // setOngoing(true) with setAutoCancel(false) keeps the notification on screen when the
        // user swipes or taps it.
        return new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(CHANNEL_NAME)
                .setTicker(CHANNEL_NAME)
                .setContentText(getString(R.string.tap_to))
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_dfu_feature)
                .setAutoCancel(false)
                .build();
    }

    /**
     * Uses the single-argument builder, which takes no channel ID, so on API 26 and above the
     * notification has no channel attached.
     */
    public Notification onForegroundNotification() {
        return new Notification.Builder(this)
                .setContentTitle(CHANNEL_NAME)
                .setTicker(CHANNEL_NAME)
                .setContentText(getString(R.string.tap_to))
                .setSmallIcon(R.drawable.ic_dfu_feature)
                .setOngoing(true)
                .setAutoCancel(false)
                .build();
    }
}

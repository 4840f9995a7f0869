/*
 * Creates and drives SweetAlertDialog instances. onDialogInit builds a non-cancelable dialog of a
 * given type, sets any text passed to it, and sends button clicks to one listener along with a
 * caller-chosen purpose code. onDialogShow, onDialogUpdate and onDialogDismiss accept null and
 * ignore it. Each acts only when the dialog's showing state allows, and each catches the
 * BadTokenException thrown when a window can no longer be shown. For custom-image dialogs, the
 * purpose code also picks the icon.
 */
package com.teldavel.meshbdfu.common.constant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.teldavel.meshbdfu.R;
import com.teldavel.meshbdfu.ui.SweetAlert.SweetAlertDialog;

public class SweetDialog {
    /**
     * dialogType must be one of the types handled in onCheckDialogType. Any other type yields
     * null, and the next line then throws. A null text or button label leaves that part unset.
     * listener is needed only when a button label is given, and it is called on click.
     */
    public static SweetAlertDialog onDialogInit(Context context, final onDialogClickListener listener, int dialogType, String titleMsg, String contentMsg, String btnConfirm, String btnCancel, final int clickPurpose) {
        SweetAlertDialog dialogInitialized = onCheckDialogType(context, dialogType, clickPurpose);
        // With cancel disabled, back presses and outside taps do nothing, so only a button click
        // or onDialogDismiss closes the dialog.
        dialogInitialized.setCancelable(false);
        if (titleMsg != null) {
            dialogInitialized.setTitleText(titleMsg);
        }
        if (contentMsg != null) {
            dialogInitialized.setContentText(contentMsg);
        }
        if (btnConfirm != null) {
            dialogInitialized.setConfirmText(btnConfirm);
            // The anonymous listener captures clickPurpose, so a single onDialogClickListener can
            // serve several dialogs and tell them apart by that code.
            dialogInitialized.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    listener.onDialogConfirmClick(sDialog, clickPurpose);
                }
            });
        }
        if (btnCancel != null) {
            dialogInitialized.setCancelText(btnCancel);
            dialogInitialized.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    listener.onDialogCancelClick(sDialog, clickPurpose);
                }
            });
        }
        return dialogInitialized;
    }

    /**
     * Maps the requested type to a new dialog; the grouped case labels share one constructor call,
     * and only CUSTOM_IMAGE_TYPE does extra setup.
     */
    private static SweetAlertDialog onCheckDialogType(Context context, int dialogType, int clickPurpose) {
        SweetAlertDialog dialogInitialized = null;
        switch (dialogType) {
            case SweetAlertDialog.NORMAL_TYPE:
            case SweetAlertDialog.SUCCESS_TYPE:
            case SweetAlertDialog.ERROR_TYPE:
            case SweetAlertDialog.WARNING_TYPE:
                dialogInitialized = new SweetAlertDialog(context, dialogType);
                break;
            case SweetAlertDialog.CUSTOM_IMAGE_TYPE:
                dialogInitialized = new SweetAlertDialog(context, dialogType);
                int checkCustomImage = checkDialogPurpose(clickPurpose);
                // For example, clickPurpose BT_OFF (104) gives ic_bluetooth_disabled, while
                // FILE_INTENT (102) returns -1 and falls back to ic_info_black_48dp.
                dialogInitialized.setCustomImage(checkCustomImage != -1 ? checkCustomImage : R.drawable.ic_info_black_48dp);
                break;
            case SweetAlertDialog.PROGRESS_TYPE:
                dialogInitialized = new SweetAlertDialog(context, dialogType);
                break;
        }
        return dialogInitialized;
    }

    /**
     * Returns -1 when a purpose code has no matching icon; the caller checks for that value.
     */
    private static int checkDialogPurpose(int clickPurpose) {
        int drawableID = -1;
        switch (clickPurpose) {
            case Protocol.LOCATION_INTENT:
                drawableID = R.drawable.ic_location_off;
                break;
            case Protocol.BT_OFF:
                drawableID = R.drawable.ic_bluetooth_disabled;
                break;
            case Protocol.LOCATION_OFF:
                drawableID = R.drawable.ic_location_off;
                break;
        }
        return drawableID;
    }

    /**
     * Runs on the caller's thread, unlike onDialogUpdate, and does nothing if the dialog is
     * already showing.
     */
    public static void onDialogShow(SweetAlertDialog dialog) {
        try {
            if (dialog != null) {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    public static void onDialogUpdate(final SweetAlertDialog dialog, final String title, final String content) {
        // Posting to the main looper lets background threads call this, and the text changes later
        // on the UI thread. The isShowing check runs at that later time, so a dialog dismissed in
        // between is left unchanged.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.setTitleText(title);
                            dialog.setContentText(content);
                        }
                    }
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Dismisses only a showing dialog, so calling it twice is harmless.
     */
    public static void onDialogDismiss(SweetAlertDialog dialog) {
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }


    /**
     * The int passed to both callbacks is the clickPurpose given to onDialogInit.
     */
    public interface onDialogClickListener {
        void onDialogConfirmClick(SweetAlertDialog sDialog, int dialogPurpose);

        void onDialogCancelClick(SweetAlertDialog sDialog, int dialogPurpose);
    }
}

/*
 * Wraps the library dialog so that confirm and cancel callbacks receive this subclass. Each setter
 * wraps the caller's listener in a lambda that ignores the library's dialog argument, passes the
 * outer instance, and returns this so calls can be chained.
 */
package com.teldavel.meshbdfu.ui.SweetAlert;

import android.content.Context;

/**
 * The app's dialog: the served cn.pedant.SweetAlert dialog, with click listeners that are handed
 * this class.
 */
public class SweetAlertDialog extends cn.pedant.SweetAlert.SweetAlertDialog {

    public SweetAlertDialog(Context context, int alertType) {
        super(context, alertType);
    }

    public SweetAlertDialog setConfirmClickListener(final OnSweetClickListener listener) {
        super.setConfirmClickListener(dialog -> listener.onClick(SweetAlertDialog.this));
        return this;
    }

    public SweetAlertDialog setCancelClickListener(final OnSweetClickListener listener) {
        super.setCancelClickListener(dialog -> listener.onClick(SweetAlertDialog.this));
        return this;
    }

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }
}

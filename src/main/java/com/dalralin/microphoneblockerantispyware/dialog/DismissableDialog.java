/*
 * Builds a dialog with a message, an optional title, a positive button that calls onConfirm and a
 * negative button that just closes it. Because it is cancelable and a dismiss listener calls
 * onDecline, onDecline also runs when back or an outside touch closes the dialog.
 */
package com.dalralin.microphoneblockerantispyware.dialog;

import android.content.Context;
import android.content.DialogInterface;

public abstract class DismissableDialog extends BaseDialog {

    protected DismissableDialog(Context context, int title, int message, int positiveBtn, int negativeBtn) {
        super(context);
        setMessage(message);
        if (title != 0) {
            setTitle(title);
        }
        setCancelable(true);

        setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                onConfirm();
            }
        });

        // Unlike the title, the negative button id is not checked for zero, so this button is
        // always added.
        setNegativeButton(negativeBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // the button only closes the dialog
            }
        });

        // Runs on every dismissal, so tapping either button also triggers onDecline after any
        // onConfirm.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onDecline();
            }
        });
    }

    /**
     * Runs before the dismiss listener, so subclasses see onConfirm and then onDecline for one
     * positive tap.
     */
    public abstract void onConfirm();

    public abstract void onDecline();
}

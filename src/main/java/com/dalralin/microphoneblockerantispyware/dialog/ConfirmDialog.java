/*
 * Builds a confirm dialog from resource ids: a message, an optional title and icon, a positive
 * button that calls onConfirm, and an optional negative button that calls onCancel. A zero id
 * skips the title, the icon or the negative button. Subclasses implement onConfirm and may
 * override onCancel.
 */
package com.dalralin.microphoneblockerantispyware.dialog;

import android.content.Context;
import android.content.DialogInterface;

public abstract class ConfirmDialog extends BaseDialog {

    /**
     * Passes 0 for the negative button and icon, so only the positive button is shown.
     */
    protected ConfirmDialog(Context context, int title, int message, int positiveBtn) {
        this(context, title, message, positiveBtn, 0, 0);
    }

    protected ConfirmDialog(Context context, int title, int message, int positiveBtn, int negativeBtn, int icon) {
        super(context);
        setMessage(message);
        if (title != 0) {
            setTitle(title);
        }
        setCancelable(true);

        if (icon != 0) {
            setIcon(icon);
        }

        setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                onConfirm();
            }
        });
        if (negativeBtn != 0) {
            setNegativeButton(negativeBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onCancel();
                }
            });
        }
    }

    public abstract void onConfirm();

    /**
     * Does nothing by default; it runs only from the negative button, not when the dialog is
     * cancelled by back or an outside touch.
     */
    public void onCancel() {
    }
}

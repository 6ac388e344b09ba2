package com.dalralin.microphoneblockerantispyware.dialog;

import android.content.Context;
import android.content.DialogInterface;

public abstract class ConfirmDialog extends BaseDialog {

    /**
     * Passes 0 for the negative button and icon, so neither is added.
     */
    protected ConfirmDialog(Context context, int title, int message, int positiveBtn) {
        this(context, title, message, positiveBtn, 0, 0);
    }

    protected ConfirmDialog(Context context, int title, int message, int positiveBtn, int negativeBtn, int icon) {
        super(context);
        JaqsJqN4Auv8B2lasAT600hagMQBXwmJX9oSenjCAja5QyHXoGfqgT6tPotr(message);
        // 0 means no title, no negative button or no icon; message and positiveBtn are always
        // used.
        if (title != 0) {
            DUgK6Rm9twimJD58gLupUpt18MH9vFlX0574T9Iwjis1kGGwYLDV84eZ9Xip(title);
        }
        wc97zefiPisGRfUpHLPR3AeL39EQVeL1K116NbHnc8WGzyyYzivkGXSc5soq(true);

        if (icon != 0) {
            NTIFnhSNXw5qP9mHooDyUoUQJVvMXIM3f1OAHoRkIaBpXPCnzPHvfCF3px5J(icon);
        }

        i9izaxagxZubr9pRPCk8u66DmBmMVF3cmirw2znnXxzByuhPk1MFB15BOA(positiveBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ConfirmDialog.this.onConfirm();
            }
        });
        if (negativeBtn != 0) {
            GIful83LlIcOOlmVyWx11apRJzNlimZw1ygUue4beZMa2PrU9z8xUQsGTCVt(negativeBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ConfirmDialog.this.onCancel();
                }
            });
        }
    }

    public abstract void onConfirm();

    /**
     * Does nothing unless overridden.
     */
    public void onCancel() {
    }
}

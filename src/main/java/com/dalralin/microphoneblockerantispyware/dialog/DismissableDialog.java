package com.dalralin.microphoneblockerantispyware.dialog;

import android.content.Context;
import android.content.DialogInterface;

public abstract class DismissableDialog extends BaseDialog {

    protected DismissableDialog(Context context, int title, int message, int positiveBtn, int negativeBtn) {
        super(context);
        JaqsJqN4Auv8B2lasAT600hagMQBXwmJX9oSenjCAja5QyHXoGfqgT6tPotr(message);
        if (title != 0) {
            DUgK6Rm9twimJD58gLupUpt18MH9vFlX0574T9Iwjis1kGGwYLDV84eZ9Xip(title);
        }
        wc97zefiPisGRfUpHLPR3AeL39EQVeL1K116NbHnc8WGzyyYzivkGXSc5soq(true);

        i9izaxagxZubr9pRPCk8u66DmBmMVF3cmirw2znnXxzByuhPk1MFB15BOA(positiveBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DismissableDialog.this.onConfirm();
            }
        });

        // Unlike ConfirmDialog, the negative button is always added.
        GIful83LlIcOOlmVyWx11apRJzNlimZw1ygUue4beZMa2PrU9z8xUQsGTCVt(negativeBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // the button only closes the dialog
            }
        });

        // Runs on every dismissal, so tapping either button also triggers onDismiss2 after any
        // onConfirm.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                DismissableDialog.this.onDismiss2();
            }
        });
    }

    public abstract void onConfirm();

    public abstract void onDismiss2();
}

/*
 * Abstract base for the app's dialogs, which are AlertDialog builders configured in constructors.
 */
package com.dalralin.microphoneblockerantispyware.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public abstract class BaseDialog extends AlertDialog.Builder {

    public BaseDialog(Context context) {
        super(context);
    }
}

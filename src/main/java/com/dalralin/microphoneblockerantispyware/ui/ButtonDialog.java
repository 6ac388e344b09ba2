/*
 * Builds a single-choice list dialog in the app's own style, with its title and items taken from
 * resource ids and checkedItem preselected. Tapping an item passes the dialog and the tapped index
 * to onButtonClick.
 */
package com.dalralin.microphoneblockerantispyware.ui;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.dalralin.microphoneblockerantispyware.R;

public abstract class ButtonDialog extends AlertDialog.Builder {

    public ButtonDialog(Context context, int title, int items, int btnText, int checkedItem) {
        super(context, R.style.AppCompatSingleAlertDialogStyle);
        setTitle(title);
        // Tapping a single-choice item does not close the dialog, so onButtonClick must dismiss it
        // through dialogInterface if needed.
        setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                onButtonClick(dialogInterface, i);
            }
        });
    }

    public abstract void onButtonClick(DialogInterface dialogInterface, int i);
}

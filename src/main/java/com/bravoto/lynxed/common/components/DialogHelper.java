/*
 * Builds and shows the app's alert dialogs with AlertDialog.Builder and returns each dialog
 * already shown, so a caller can keep it and dismiss it later. The two public simple-dialog
 * overloads turn the message resource into text and hand it to one private builder; the yes/no
 * dialog builds its own.
 */
package com.bravoto.lynxed.common.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows the app's plain dialogs: a message with an OK button, or a yes/no question.
 */
public final class DialogHelper {

    /**
     * Only static helpers, so no instances are made.
     */
    private DialogHelper() {
    }

    public static Dialog showSimpleDialog(Context context, int title, int message) {
        return showSimpleDialog(context, title, context.getString(message));
    }

    /**
     * The message is a format string that takes the argument.
     */
    public static Dialog showSimpleDialog(Context context, int title, int message, String argument) {
        // For example, a message resource "Sent to %s" with the argument "home" shows "Sent to
        // home".
        return showSimpleDialog(context, title, context.getString(message, argument));
    }

    private static Dialog showSimpleDialog(Context context, int title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static Dialog showYesNoDialog(Context context, int title, int message, DialogInterface.OnClickListener onYes) {
        // Only the yes button runs a listener. The no button, like the OK button of the simple
        // dialog, has a null listener and just closes the dialog.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onYes)
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
}

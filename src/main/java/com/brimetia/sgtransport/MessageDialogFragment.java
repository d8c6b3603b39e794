/*
 * Shows an alert dialog whose title, message, buttons, icon and optional checkbox come from
 * arguments stored by newInstance, so they are read back whenever the dialog is built.
 * onCreateDialog adds each text element only when its string is non-null and non-empty. A button
 * click writes the checkbox state onto the hosting activity's intent. It then delivers that intent
 * to a target fragment through onActivityResult or, when none is set, to the host activity's
 * onDialogResult along with the dialog id, so in that case the host must be a MainActivity.
 */
package com.brimetia.sgtransport;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

public class MessageDialogFragment extends android.support.v4.app.DialogFragment {

    /**
     * Follows the checkbox: true while it is ticked.
     */
    private boolean doNotShowAgain = false;

    /**
     * Packs every value into the argument bundle under the keys onCreateDialog reads back; pass
     * null or an empty string for any text to leave that element out.
     */
    public static MessageDialogFragment newInstance(String title, String msg, String posText, String negText, String checkText, int iconType, int dialogId) {
        MessageDialogFragment frag = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("TITLETEXT", title);
        args.putString("MAINTEXT", msg);
        args.putString("POSTEXT", posText);
        args.putString("NEGTEXT", negText);
        args.putString("CBTEXT", checkText);
        args.putInt("ICONTYPE", iconType);
        args.putInt("DIALOGID", dialogId);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String titleText = getArguments().getString("TITLETEXT");
        final String messageText = getArguments().getString("MAINTEXT");
        final String posText = getArguments().getString("POSTEXT");
        final String negText = getArguments().getString("NEGTEXT");
        final String cbText = getArguments().getString("CBTEXT");
        final int iconType = getArguments().getInt("ICONTYPE");
        final int dialogId = getArguments().getInt("DIALOGID");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if ((titleText != null) && (!titleText.equals(""))) {
            builder.setTitle(titleText);
        }
        if ((messageText != null) && (!messageText.equals(""))) {
            builder.setMessage(messageText);
        }
        // iconType 0 selects the alert icon; any other value, such as 1, selects the info icon.
        builder.setIcon(iconType == 0 ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info);

        if ((posText != null) && (!posText.equals(""))) {
            builder.setPositiveButton(posText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The extras go onto the activity's own launching intent, so the same object
                    // is handed on and keeps these extras afterwards.
                    Intent activityIntent = getActivity().getIntent();
                    activityIntent.putExtra("DONOTSHOW", doNotShowAgain);
                    // Without a target fragment the result goes to the hosting activity
                    if (getTargetFragment() == null) {
                        activityIntent.putExtra("DIALOGID", dialogId);
                        MainActivity theActivity = (MainActivity) getActivity();
                        theActivity.onDialogResult(DialogInterface.BUTTON_POSITIVE, activityIntent);
                    } else {
                        // A target fragment gets its own request code, BUTTON_POSITIVE (-1) as
                        // result code and the intent; the dialog id is added only on the activity
                        // path.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), DialogInterface.BUTTON_POSITIVE, activityIntent);
                    }
                }
            });
        }
        if ((negText != null) && (!negText.equals(""))) {
            builder.setNegativeButton(negText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent activityIntent = getActivity().getIntent();
                    activityIntent.putExtra("DONOTSHOW", doNotShowAgain);
                    if (getTargetFragment() == null) {
                        activityIntent.putExtra("DIALOGID", dialogId);
                        MainActivity theActivity = (MainActivity) getActivity();
                        // Negative clicks report 0 rather than BUTTON_NEGATIVE, so receivers tell
                        // the two buttons apart by -1 versus 0.
                        theActivity.onDialogResult(0, activityIntent);
                    } else {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), 0, activityIntent);
                    }
                }
            });
        }
        if ((cbText != null) && (!cbText.equals(""))) {
            LayoutInflater factory = LayoutInflater.from(getContext());
            // Inflated without a parent and handed to the builder as the dialog's custom view.
            final View checkBoxView = factory.inflate(R.layout.alert_dialog_checkbox, null);
            CheckBox checkBoxInflated = (CheckBox) checkBoxView.findViewById(R.id.idAlertDialogCB);
            checkBoxInflated.setText(cbText);
            builder.setView(checkBoxView);
            checkBoxInflated.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    // Re-read on every click so the field matches the box when either button is
                    // pressed; if the box is never clicked it stays false.
                    doNotShowAgain = ((CheckBox) v).isChecked();
                }
            });
        }
        return builder.create();
    }
}

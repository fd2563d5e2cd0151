package com.kr4.ticketsauce.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.kr4.ticketsauce.R;

/**
 * A Dialog Fragment for our patterns.  Displays a title, message, OK and Cancel button.
 */
public class TSADialogFragment extends DialogFragment {

    /**
     * Set only by the four-argument constructor. An instance built with the empty constructor
     * has no title, message or listeners, and closes in onCreate.
     */
    private String title;
    private String message;
    private DialogInterface.OnClickListener okListener, cancelListener;

    /**
     * Empty public constructor to support system creation.
     */
    public TSADialogFragment() {
    }

    /**
     * Create a dialog fragment with a title, message, and on click listener for the
     * positive or ok button and the negative or cancel button
     * @param title - Text for title of dialog
     * @param message - Text for message of dialog
     * @param okListener - the listener to call on click of the ok button
     * @param cancelListener - the listener to call on click of the cancel button
     */
    public TSADialogFragment(String title, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        this.title = title;
        this.message = message;
        this.okListener = okListener;
        this.cancelListener = cancelListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (rotation, restore) through the empty constructor, it has lost
        // its text and listeners, so it closes instead of showing a blank dialog that does nothing.
        if (title == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title passed to setTitle is blank because the layout carries its own title view,
        // dialogTitle.
        final Dialog dialog = new Dialog(getActivity(), R.style.customDialogStyle);
        dialog.setContentView(R.layout.fragment_dialog);
        dialog.setTitle("");

        // Handle the views
        TextView titleText = dialog.findViewById(R.id.dialogTitle);
        TextView messageText = dialog.findViewById(R.id.dialogMessage);
        Button okButton = dialog.findViewById(R.id.charity_ok);
        Button cancelButton = dialog.findViewById(R.id.charity_cancel);
        View buttonSeparator = dialog.findViewById(R.id.buttonSeparator);

        // Set the text
        titleText.setText(title);
        messageText.setText(message);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View okView) {
                // Call the ok listener
                if (okListener != null) {
                    // The listener runs before dismissal, so it gets the dialog while it is still
                    // showing. With no listener, OK only dismisses.
                    okListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        });

        // Hide the cancel button unless a listener is specifically set in the constructor
        if (cancelListener == null) {
            // The separator is hidden too, so none is left beside the lone OK button.
            cancelButton.setVisibility(View.GONE);
            buttonSeparator.setVisibility(View.GONE);
        } else {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View cancelView) {
                    // Reports BUTTON_NEGATIVE, matching the platform dialog button constants.
                    cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    dialog.dismiss();
                }
            });
        }

        return dialog;
    }

}

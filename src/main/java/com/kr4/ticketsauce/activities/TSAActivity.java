/*
 * Base screen: it keeps a reference to the event store and routes the hardware back key and header
 * clicks to handlers that subclasses can override. It also gives subclasses a logout confirmation
 * dialog and a keyboard-hiding helper.
 */
package com.kr4.ticketsauce.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import com.kr4.ticketsauce.fragments.TSADialogFragment;
import com.kr4.ticketsauce.store.TSAEventStore;
import com.kr4.ticketsauce.views.HeaderView;

public class TSAActivity extends FragmentActivity implements HeaderView.HeaderClickListener {
    public static final String EVENT_ID = "EVENT_ID";
    public static final String EVENT_ACTIVITY_ID = "EVENT_ACTIVITY_ID";
    public static final String EVENT_ACTIVITY_INSTANCE_ID = "EVENT_ACTIVITY_INSTANCE_ID";
    protected HeaderView headerView;
    /**
     * Fetched again with this context on each create and each resume.
     */
    private TSAEventStore eventStore;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventStore = TSAEventStore.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        eventStore = TSAEventStore.getInstance(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle the back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is consumed and sent to backClicked, so a subclass changes back
            // behaviour by overriding that one method.
            backClicked();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void backClicked() {
        finish();
    }

    @Override
    public void optionClicked() {

    }

    protected void showLogoutMessage() {
        // Confirming clears the selected activity and instance in the event store and closes the
        // screen; cancelling only dismisses the dialog.
        TSADialogFragment dialogFragment = new TSADialogFragment("Logout?", "Are you sure you want to logout?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                eventStore.setSelectedInstance(null);
                eventStore.setSelectedActivity(null);
                eventStore.setSelectedInstance(null);
                TSAActivity.this.finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // nada
            }
        });
        dialogFragment.show(getSupportFragmentManager(), "LogoutDialogFragment");
    }


    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            // if nothing's in focus, the keyboard ain't open.
            return;
        }
        // HIDE_NOT_ALWAYS leaves the keyboard up if it was opened with SHOW_FORCED.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}

/*
 * Decides on launch where the user goes. It first queries the favorite channels asynchronously.
 * With favorites, it opens the favorite schedule. Without them, it starts an init service and
 * shows an init screen, then opens the categories once the service finishes. A pending upgrade
 * notice is shown before either destination until the user accepts it. The query handler, the
 * receiver and the flags live in a State object retained across configuration changes.
 */
package com.belsanor.mobile.tvbox.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belsanor.mobile.tvbox.R;
import com.belsanor.mobile.tvbox.provider.ChannelContract;
import com.belsanor.mobile.tvbox.service.InitService;
import com.belsanor.mobile.tvbox.util.DetachableResultReceiver;
import com.belsanor.mobile.tvbox.util.NotifyingAsyncQueryHandler;
import com.belsanor.mobile.tvbox.util.UIUtils;
import com.belsanor.mobile.tvbox.util.UpgradeHelper;

public class LaunchActivity extends Activity implements NotifyingAsyncQueryHandler.NotifyingQueryListener,
        DetachableResultReceiver.Receiver {
    
    /**
     * The flags feed changeState: hasChannels, hasUpgrade and hasSchedule pick the screen, and
     * loadRunning records whether the init service is working.
     */
    private static class State {
        public NotifyingAsyncQueryHandler handler;
        public DetachableResultReceiver receiver;
        public boolean loadRunning = false;
        public boolean hasUpgrade = false;
        public boolean hasChannels = false;
        public boolean hasSchedule = false;
    }
    
    private State state;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_launch);
        
        // A restore reattaches the receiver and the query handler to this activity instead of
        // starting the query again. The favorites query and the upgrade check run only on a fresh
        // start.
        state = (State) getLastNonConfigurationInstance();
        final boolean previousState = state != null;
        
        if (previousState) {
            state.receiver.setReceiver(this);
            if (state.receiver.isReceived() && state.loadRunning) {
                state.loadRunning = false;
            }
            state.handler.setQueryListener(this);
        } else {
            state = new State();
            state.receiver = new DetachableResultReceiver(new Handler(), this);
            state.handler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
            state.handler.startQuery(ChannelContract.buildFavoriteUri(), null, null);
            state.hasUpgrade = UpgradeHelper.hasUpgrade(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        changeState();
    }
    
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        state.receiver.clearReceiver();
        state.receiver.setReceived(!state.loadRunning);
        // Detaches the query handler as well, so a query that completes during the change does not
        // call back into the old activity.
        state.handler.clearOperationListener();
        return state;
    }
    
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A null cursor only shows an error; the flags stay unset, so the init screen remains.
        if (cursor == null) {
            Toast.makeText(getApplicationContext(), R.string.toast_sync_error, Toast.LENGTH_LONG).show();
        } else {
            // Any favorite row counts as having both channels and a schedule, so changeState goes
            // to the favorite schedule, or to the upgrade screen first.
            if(cursor.getCount() > 0) {
                state.hasSchedule = true;
                state.hasChannels = true;
                changeState();
            } else {
                // With no favorites, the init service is started with the retained receiver, and
                // changeState shows the init screen because hasChannels is still false.
                state.loadRunning = true;
                startService(InitService.buildIntent(this, state.receiver));
                changeState();
            }
            cursor.close();
        }
    }

    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case InitService.STATUS_ERROR: {
                state.loadRunning = false;
                // The error toast includes the service's text from EXTRA_TEXT; with hasChannels
                // still false the init screen stays.
                String errorText = getString(R.string.toast_sync_error, resultData.getString(Intent.EXTRA_TEXT));
                Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_LONG).show();
                changeState();
                break;
            }
            case InitService.STATUS_FINISHED: {
                state.loadRunning = false;
                // hasSchedule stays false here, so changeState opens the categories rather than
                // the schedule.
                state.hasChannels = true;
                changeState();
                break;
            }
        }
    }

    public void onUpgradeAcceptClick(View v) {
        state.hasUpgrade = false;
        changeState();
    }
    
    /**
     * The order of the checks matters: missing channels show the init screen, then a pending
     * upgrade, and only then does it navigate. The upgrade is marked done only when the user
     * actually leaves for a destination.
     */
    private void changeState() {
        if(!state.hasChannels) {
            toggleView(R.id.screen_init);
        } else if(state.hasUpgrade) {
            Spanned message = Html.fromHtml(getString(R.string.upgrade_message));
            ((TextView)findViewById(R.id.upgrade_message)).setText(message);
            toggleView(R.id.screen_upgrade);
        } else if(state.hasSchedule) {
            UpgradeHelper.setUpgraded(this);
            Intent intent = new Intent(this, FavoriteScheduleActivity.class);
            startActivity(intent);
            finish();
        } else if(state.hasChannels) {
            UpgradeHelper.setUpgraded(this);
            Intent intent = new Intent(this, CategoriesActivity.class);
            startActivity(intent);
            finish();
        } else {
            toggleView(0);
        }
    }
    
    /**
     * The chosen screen id is passed to UIUtils.setViewVisibility together with each of the two
     * screens.
     */
    private void toggleView(int viewId) {
        UIUtils.setViewVisibility(viewId, findViewById(R.id.screen_upgrade));
        UIUtils.setViewVisibility(viewId, findViewById(R.id.screen_init));
    }
}

/*
 * Shows the favorite channels' programme as one tab per weekday and lets the user refresh it
 * through a background sync service. setupTabs reads the earliest start time and latest stop time
 * from the programme provider, splits that range into weekdays and builds one tab per day. When
 * there are no days, it shows a not-connected message or an empty message. A State object holding
 * the result receiver and the loading flag is carried across configuration changes.
 * onReceiveResult reacts to the sync status updates, and updateRefreshStatus shows the loading
 * view.
 */
package com.belsanor.mobile.tvbox.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.belsanor.mobile.tvbox.Constants;
import com.belsanor.mobile.tvbox.R;
import com.belsanor.mobile.tvbox.app.App;
import com.belsanor.mobile.tvbox.provider.ChannelContract;
import com.belsanor.mobile.tvbox.provider.ProgrammContract;
import com.belsanor.mobile.tvbox.service.SyncService;
import com.belsanor.mobile.tvbox.util.AnalyticsUtils;
import com.belsanor.mobile.tvbox.util.ConnectivityUtil;
import com.belsanor.mobile.tvbox.util.DetachableResultReceiver;
import com.belsanor.mobile.tvbox.util.UIUtils;

public class FavoriteScheduleActivity extends TabActivity implements DetachableResultReceiver.Receiver {
    private static final String TAG = FavoriteScheduleActivity.class.getSimpleName();

    /**
     * Survives configuration changes through onRetainNonConfigurationInstance, so a sync started
     * before a rotation still reports to the new activity.
     */
    private static class State {
        public DetachableResultReceiver receiver;
        public boolean loadRunning = false;
    }
    
    private State state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorite_schedule);
        
        AnalyticsUtils.getInstance(this).trackPageView("/FavoriteSchedule");
        
        // On a restore the same receiver is reattached to this activity. If a result came in while
        // it was detached and a load was marked running, the load is treated as over.
        state = (State) getLastNonConfigurationInstance();
        final boolean previousState = state != null;
        
        if (previousState) {
            state.receiver.setReceiver(this);
            if (state.receiver.isReceived() && state.loadRunning) {
                state.loadRunning = false;
            }
        } else {
            state = new State();
            state.receiver = new DetachableResultReceiver(new Handler(), this);
        }
        
        setupTabs();
        
        App.showRateDialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        updateRefreshStatus();
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detaches the receiver from the old activity and records received as true when no load is
        // running. Together with the check in onCreate, this keeps loadRunning from staying true
        // for a load that has already ended.
        state.receiver.clearReceiver();
        state.receiver.setReceived(!state.loadRunning);
        return state;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	AnalyticsUtils.getInstance(this).trackEvent("FavoriteSchedule", "Click", "OptionsMenu", 0);
        MenuInflater inflater = getMenuInflater();   
        inflater.inflate(R.menu.channel_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_refresh) {
            refresh();
        } else if(item.getItemId() == R.id.menu_preference) {
        	UIUtils.goPreference(this);
        } else if(item.getItemId() == R.id.menu_about) {
        	UIUtils.goAbout(this);
        } else if(item.getItemId() == R.id.menu_search) {
            onSearchRequested();            
        }
        // Each handled item also falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }
    
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case SyncService.STATUS_RUNNING: {
                Log.d(Constants.TAG, TAG + ".onReceiveResult(STATUS_RUNNING)");
                // The service reports that it is running, so the loading view is shown and the
                // content views are hidden.
                state.loadRunning = true;
                updateRefreshStatus();
                break;
            }
            case SyncService.STATUS_ERROR: {
                Log.d(Constants.TAG, TAG + ".onReceiveResult(STATUS_ERROR)");
                state.loadRunning = false;
                Toast.makeText(getApplicationContext(), R.string.toast_sync_error, Toast.LENGTH_LONG).show();
                updateRefreshStatus();
                break;
            }
            case SyncService.STATUS_FINISHED: {
                Log.d(Constants.TAG, TAG + ".onReceiveResult(STATUS_FINISHED) " + hashCode());
                state.loadRunning = false;
                // Rebuilds the tabs from the freshly synced programme range before the loading
                // view is hidden.
                setupTabs();
                updateRefreshStatus();
                break;
            }
        }
    }
    
    public void onClickFavorites(View v) {
        UIUtils.goFavorites(this);
    }
    
    public void onClickCategories(View v) {
        UIUtils.goCategories(this);
    }
    
    private void setupTabs() {
        // When the query returns null or no row, the tabs and views are left exactly as they were.
        Cursor cursor = getContentResolver().query(ProgrammContract.RANGE_CONTENT_URI, null, null, null, null);
        if(cursor != null && cursor.moveToFirst()) {
            
            long minTime;
            long maxTime;
            try {
                minTime = cursor.getLong(cursor.getColumnIndex("min_start_time"));
                maxTime = cursor.getLong(cursor.getColumnIndex("max_stop_time"));
            } finally {
                cursor.close();
            }
            
            TabHost tabs = getTabHost();
            // For example, a range running from a Monday morning to a Wednesday night yields the
            // days UIUtils derives for it. Each day gives a tab tagged by its weekday, showing the
            // favorites between that day's start and end times.
            UIUtils.RangeWeekday[] rangeWeekdays = UIUtils.getRangeWeekdays(minTime, maxTime);
            if(rangeWeekdays.length > 0) {
                // Tab 0 is selected before all tabs are cleared and the new ones are added.
                getTabHost().setCurrentTab(0);
                tabs.clearAllTabs();
                for (UIUtils.RangeWeekday rangeWeekday : rangeWeekdays) {
                    Uri dayUri = ProgrammContract.buildFavoriteBetweenUri(rangeWeekday.startMillis, rangeWeekday.endMillis);
                    Intent dayIntent = new Intent(Intent.ACTION_VIEW, dayUri).addCategory(Intent.CATEGORY_TAB);
                    // The tab title is the abbreviated weekday name of the day's start time.
                    String title = DateUtils.formatDateTime(this, rangeWeekday.startMillis, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
                    tabs.addTab(tabs.newTabSpec(rangeWeekday.weekday).setIndicator(title).setContent(dayIntent));
                }
            } else {
                tabs.addTab(getTabHost().newTabSpec("empty").setIndicator("").setContent(R.id.tab_empty));
            }
            
            // All three content views are hidden first, so exactly one of them is shown by the
            // choice below.
            tabs.setVisibility(View.GONE);
            findViewById(android.R.id.empty).setVisibility(View.GONE);
            findViewById(R.id.notconnect).setVisibility(View.GONE);
            
            if(rangeWeekdays.length > 0) {
                tabs.setVisibility(View.VISIBLE);
            } else {
                // With no days, being offline or having favorites both show the not-connected
                // view; the empty view appears only when online with zero favorites.
                if(!ConnectivityUtil.isConnected(this)) {
                    findViewById(R.id.notconnect).setVisibility(View.VISIBLE);
                } else {
                    int countChannels = ChannelContract.queryNumFavorites(getContentResolver());
                    if(countChannels > 0) {
                        findViewById(R.id.notconnect).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    private void refresh() {
        // A second refresh while one is running is ignored. loadRunning is set at once, before the
        // service reports STATUS_RUNNING.
        if (!state.loadRunning) {
            this.startService(SyncService.buildIntent(this, state.receiver));
            state.loadRunning = true;
        }
    }

    /**
     * While loading, the tabs and both messages are hidden. When loading ends, only the loading
     * view is hidden here; setupTabs decides which content view comes back.
     */
    private void updateRefreshStatus() {
        boolean loading = state.loadRunning;
        findViewById(R.id.loading).setVisibility(loading ? View.VISIBLE : View.GONE);
        if(loading) {
            View view = getTabHost();
            if(view.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.GONE);
            }
            view = findViewById(android.R.id.empty);
            if(view.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.GONE);
            }
            view = findViewById(R.id.notconnect);
            if(view.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.GONE);
            }
        }
    }
}

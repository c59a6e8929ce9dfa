/*
 * Downloads programme schedules for every favourite channel that has none stored yet, and
 * schedules the alarm that triggers refreshes. onHandleIntent walks the favourites cursor and
 * skips channels whose programme count is above zero. It fetches the rest one by one through
 * RemoteExecutor, with a ProgrammHandler per channel, then stores the formatted time as
 * "lastUpdate" and reloads the widget model. scheduleUpdate and cancelUpdate share buildOperation,
 * so they address the same broadcast PendingIntent to UpdateReceiver, and both keep the
 * "refreshAt" preference in step with the alarm.
 */
package com.belsanor.mobile.tvbox.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.format.DateUtils;
import android.util.Log;

import com.belsanor.mobile.tvbox.Constants;
import com.belsanor.mobile.tvbox.R;
import com.belsanor.mobile.tvbox.app.App;
import com.belsanor.mobile.tvbox.app.UpdateReceiver;
import com.belsanor.mobile.tvbox.domain.Channel;
import com.belsanor.mobile.tvbox.io.ProgrammHandler;
import com.belsanor.mobile.tvbox.io.RemoteExecutor;
import com.belsanor.mobile.tvbox.provider.ChannelContract;
import com.belsanor.mobile.tvbox.provider.ProgrammContract;
import com.belsanor.mobile.tvbox.util.HttpClientHelper;
import com.belsanor.mobile.tvbox.util.PreferenceUtils;

import org.apache.http.client.HttpClient;

public class SyncService extends IntentService {
	
	private static final String TAG = SyncService.class.getSimpleName();
	
	public static final int STATUS_RUNNING = Activity.RESULT_FIRST_USER + 0;
    public static final int STATUS_ERROR = Activity.RESULT_FIRST_USER + 1;
    public static final int STATUS_FINISHED = Activity.RESULT_FIRST_USER + 2;
    
    /**
     * Used for every date written to the log and to the "lastUpdate" and "refreshAt" preferences,
     * which are stored as display strings rather than timestamps.
     */
    private static final int FORMAT_DATE = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
	
    private static final String EXTRA_STATUS_RECEIVER = Constants.AUTHORITY + ".extra.STATUS_RECEIVER";
	
	/**
	 * Built in onCreate from the shared HTTP client and the content resolver.
	 */
	private RemoteExecutor remoteExecutor;
	
	/**
     * Generate and return a {@link Intent} that will start {@link SyncService}
     */
    public static Intent buildIntent(Context context) {
        return new Intent(Intent.ACTION_SYNC, null, context, SyncService.class);
    }

    /**
     * Generate and return a {@link Intent} that will start {@link SyncService}
     * with the given {@link ResultReceiver} as {@link #EXTRA_STATUS_RECEIVER}.
     */
    public static Intent buildIntent(Context context, ResultReceiver receiver) {
        final Intent intent = buildIntent(context);
        intent.putExtra(EXTRA_STATUS_RECEIVER, receiver);
        return intent;
    }

	public SyncService() {
		super(TAG);
	}
	
	@Override
    public void onCreate() {
        super.onCreate();

        final HttpClient httpClient = HttpClientHelper.getHttpClient(this);
        final ContentResolver resolver = getContentResolver();

        remoteExecutor = new RemoteExecutor(httpClient, resolver);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Log.i(Constants.TAG, TAG + ".onHandleIntent(" + intent.toString() + ")");
		
		final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
        if (receiver != null) receiver.send(STATUS_RUNNING, Bundle.EMPTY);
        
		final Cursor cursor = ChannelContract.queryFavorite(getContentResolver());

		// With a null cursor nothing is fetched, and neither "lastUpdate" nor the widget model is
		// touched.
		if (cursor == null) {
        	
			Log.v(Constants.TAG, TAG + ": sync finished (favorites notfound)");
			if (receiver != null) receiver.send(STATUS_FINISHED, Bundle.EMPTY);

        } else {
        
        	final long startRemote = System.currentTimeMillis();
    		
        	try {
        	
		    	// An exception from any channel ends the loop, so favourites after it are not
		    	// fetched in this run; channels already loaded stay stored.
		    	while (cursor.moveToNext()) {
		    		
		    		final Channel channel = new Channel(cursor);
		    		// Only channels with no stored programmes are fetched; a channel that has any
		    		// programmes is skipped, whatever their time range.
		    		int count = ProgrammContract.countByChannel(getContentResolver(), channel.id);
		    		
		    		if (count > 0) {
		            	Log.v(Constants.TAG, TAG + ": sync ["+channel.displayName+"] ignored (programmes exists)");
		    			continue;
		    		}
		        	
		    		final String remoteUrl = getString(R.string.sync_url, channel.id);
		            remoteExecutor.executeGet(remoteUrl, new ProgrammHandler(channel.id));
		    		
		    	}
			    	
	            final long endRemote = System.currentTimeMillis();
	            Log.v(Constants.TAG, TAG + ": sync took " + (endRemote-startRemote) + "ms");
	            
        	} catch (Exception e) {
	        	
	            Log.e(Constants.TAG, TAG + ": Problem while syncing", e);
	
	            if (receiver != null) {
	                // Pass back error to surface listener
	                final Bundle bundle = new Bundle();
	                bundle.putString(Intent.EXTRA_TEXT, e.toString());
	                receiver.send(STATUS_ERROR, bundle);
	            }
	            
	        } finally {
	        	cursor.close();
	        }
			
    		// Reached after both success and error, so "lastUpdate" records the time of the
    		// attempt rather than of a successful sync.
    		String date = DateUtils.formatDateTime(this, System.currentTimeMillis(), FORMAT_DATE);
    		PreferenceUtils.putString(this, "lastUpdate", date);
	        
	        Log.v(Constants.TAG, TAG + ": sync finished");
	        if (receiver != null) receiver.send(STATUS_FINISHED, Bundle.EMPTY);

			App app = (App)getApplicationContext();
			app.reloadWidgetModel();
        }
		
	}

	/**
	 * Arms a one-shot wake-up alarm at basetime plus the user's refresh interval. If auto refresh
	 * is turned off (it defaults to on), it removes "refreshAt" and returns instead.
	 */
	public static void scheduleUpdate(Context context, long basetime) {
		
		final boolean doAutoRefresh = PreferenceUtils.getBoolean(context, R.string.pref_key_auto_refresh, true);

		if (!doAutoRefresh) {
			Log.i(Constants.TAG, TAG + " No data refresh scheduled, user preference says no thanks.");
			PreferenceUtils.remove(context, "refreshAt");
			return;
		}
		
		final long now = System.currentTimeMillis();
		
		// The preference is parsed with Long.parseLong, so a non-numeric value throws
		// NumberFormatException out to the caller before any alarm is set.
		final String sInt = PreferenceUtils.getString(context, 
			R.string.pref_key_refresh_interval, context.getString(R.string.pref_refresh_interval_def));
		
		// Interval is stored in seconds
		final long interval = Long.parseLong(sInt);

		// Take an interval of 3600 s. If basetime was two hours ago, basetime + 3,600,000 ms is
		// already past, so basetime becomes now and the alarm lands one hour ahead. If basetime
		// was 30 minutes ago, the alarm fires in 30 minutes.
		if ((basetime + interval*1000) <= now) {
			Log.i(Constants.TAG, TAG + " Next refresh would have been in the past, so scheduling for now + interval (" + DateUtils.formatElapsedTime(interval) + ").");
			basetime = now;
		}
		
		long when = basetime + interval * 1000;
		
		Log.i(Constants.TAG, TAG + " Next data refresh scheduled for: " + DateUtils.formatDateTime(context, when, FORMAT_DATE) +
				" (interval " + DateUtils.formatElapsedTime(interval) + ") (basetime was " + 
				DateUtils.formatDateTime(context, basetime, FORMAT_DATE) + ")");
		
		// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// set() fires once; UpdateReceiver calls scheduleUpdate again for the next refresh.
		manager.set(AlarmManager.RTC_WAKEUP, when, buildOperation(context));
		PreferenceUtils.putString(context, "refreshAt", DateUtils.formatDateTime(context, when, FORMAT_DATE));

    }	
	
	public static void cancelUpdate(Context context) {
		
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// cancel matches alarms by an equal PendingIntent, which buildOperation rebuilds from the
		// same component and request code.
		manager.cancel(buildOperation(context));
		PreferenceUtils.remove(context, "refreshAt");
		
    }	
	
	/**
	 * Build a {@link PendingIntent} suitable for scheduling regular update calls.
	 * This generated {@link PendingIntent} will send {@link UpdateReceiver}.
	 */
	private static PendingIntent buildOperation(Context context) {
		Intent broadcastIntent = new Intent(context, UpdateReceiver.class);
		// Request code 0 with no flags returns the existing matching PendingIntent if there is
		// one, so a later set() replaces the pending alarm rather than adding a second.
		return PendingIntent.getBroadcast(context, 0, broadcastIntent, 0);
	}
	
}

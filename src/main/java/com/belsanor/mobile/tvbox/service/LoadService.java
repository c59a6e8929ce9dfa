/*
 * Loads the programme schedule for one channel from the network when the stored data does not
 * cover the current time. The channel id comes as an intent extra. The service queries a range URI
 * for that channel to read its earliest start and latest stop. Only when the current time falls
 * outside that range does it download the sync URL through RemoteExecutor, with a ProgrammHandler
 * for that channel. An optional ResultReceiver gets RUNNING, then FINISHED on every path, with
 * ERROR in between if the download throws.
 */
package com.belsanor.mobile.tvbox.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.belsanor.mobile.tvbox.Constants;
import com.belsanor.mobile.tvbox.R;
import com.belsanor.mobile.tvbox.app.App;
import com.belsanor.mobile.tvbox.io.ProgrammHandler;
import com.belsanor.mobile.tvbox.io.RemoteExecutor;
import com.belsanor.mobile.tvbox.provider.ProgrammContract;
import com.belsanor.mobile.tvbox.util.HttpClientHelper;

import org.apache.http.client.HttpClient;

public class LoadService extends IntentService {
	
	private static final String TAG = LoadService.class.getSimpleName();
	
	public static final int STATUS_RUNNING = Activity.RESULT_FIRST_USER + 0;
    public static final int STATUS_ERROR = Activity.RESULT_FIRST_USER + 1;
    public static final int STATUS_FINISHED = Activity.RESULT_FIRST_USER + 2;
	
    private static final String EXTRA_STATUS_RECEIVER = Constants.AUTHORITY + ".extra.STATUS_RECEIVER";
    private static final String EXTRA_CHANNEL_ID = Constants.AUTHORITY + ".extra.CHANNEL_ID";
	
	private RemoteExecutor remoteExecutor;
	
	/**
	 * Application context kept from onCreate; after a download attempt it is cast to App to reload
	 * the widget model.
	 */
	private Context context;
	
	/**
     * Generate and return a {@link Intent} that will start {@link LoadService}
     */
    public static Intent buildIntent(Context context, long channelId) {
        final Intent intent = new Intent(Intent.ACTION_SYNC, null, context, LoadService.class);
        intent.putExtra(EXTRA_CHANNEL_ID, channelId);
        return intent;
    }

    /**
     * Generate and return a {@link Intent} that will start {@link LoadService}
     * with the given {@link ResultReceiver} as {@link #EXTRA_STATUS_RECEIVER}.
     */
    public static Intent buildIntent(Context context, long channelid, ResultReceiver receiver) {
        final Intent intent = buildIntent(context, channelid);
        intent.putExtra(EXTRA_STATUS_RECEIVER, receiver);
        return intent;
    }

	public LoadService() {
		super(TAG);
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        context = getApplicationContext(); 

        // The executor is built once per service instance and reused for every intent queued to
        // it.
        final HttpClient httpClient = HttpClientHelper.getHttpClient(this);
        final ContentResolver resolver = getContentResolver();

        remoteExecutor = new RemoteExecutor(httpClient, resolver);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Log.i(Constants.TAG, TAG + ".onHandleIntent(" + intent + ")");
		
		final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
        if (receiver != null) receiver.send(STATUS_RUNNING, Bundle.EMPTY);
        
        // 0 is the default when the extra is absent, so a missing id and an explicit id of 0 both
        // take the early finish below.
        final long channelId = intent.getLongExtra(EXTRA_CHANNEL_ID, 0);
        
        if (channelId == 0) {
        	
			Log.v(Constants.TAG, TAG + ": sync finished (channelId notfound)");
			if (receiver != null) receiver.send(STATUS_FINISHED, Bundle.EMPTY);

        } else {
        	
	        final Uri channelUri = ProgrammContract.buildChannelRangeUri(channelId);
			final Cursor cursor = getContentResolver().query(channelUri, null, null, null, null);
			
			// A cursor with no row is handled like a null cursor: the channel is reported as not
			// found and nothing is downloaded.
			if (cursor != null && cursor.moveToFirst()) {
				try {
					
					final long minStartTime = cursor.getLong(cursor.getColumnIndex("min_start_time"));
					final long maxStopTime = cursor.getLong(cursor.getColumnIndex("max_stop_time"));
					// Both comparisons are strict. With min 1000 and max 5000, a current time of
					// 3000 skips the download, while 5000 or 6000 goes on to load.
					final long currTime = System.currentTimeMillis();
					
					// Programmes already cover the current time, nothing to load
					if (minStartTime < currTime && currTime < maxStopTime) {
						
						Log.v(Constants.TAG, TAG + ": sync finished (exists)");
						if (receiver != null) receiver.send(STATUS_FINISHED, Bundle.EMPTY);
						
						return;
						
					}
					
				} finally {
					// Closing in finally releases the cursor on both the early return and the
					// fall-through to the download.
					cursor.close();
				}
				
			} else {
				
				Log.v(Constants.TAG, TAG + ": sync finished (channel notfound)");
				if (cursor != null) cursor.close();
				if (receiver != null) receiver.send(STATUS_FINISHED, Bundle.EMPTY);
				
				return;

			}
        		
        	// The channel id is formatted into the sync_url string resource to form the request
        	// address.
        	final String remoteUrl = getString(R.string.sync_url, channelId);
        	
	        try {
	        	
	        	final long startRemote = System.currentTimeMillis();
	
	        	Log.v(Constants.TAG, TAG + ": begin remote syncing");
	            remoteExecutor.executeGet(remoteUrl, new ProgrammHandler(channelId));
	            final long endRemote = System.currentTimeMillis();
	            
	            Log.v(Constants.TAG, TAG + ": remote sync took " + (endRemote-startRemote) + "ms");
	            
	        } catch (Exception e) {
	        	
	            Log.e(Constants.TAG, TAG + ": Problem while syncing", e);
	
	            if (receiver != null) {
	                // Pass back error to surface listener
	                final Bundle bundle = new Bundle();
	                bundle.putString(Intent.EXTRA_TEXT, e.toString());
	                receiver.send(STATUS_ERROR, bundle);
	            }
	        }
	        
	        Log.v(Constants.TAG, TAG + ": sync finished");
	        // FINISHED is sent even after ERROR, so listeners should treat it as the end of the
	        // request either way.
	        if (receiver != null) receiver.send(STATUS_FINISHED, Bundle.EMPTY);

			// Runs after every download attempt, including a failed one, but not on the early
			// returns above.
			App app = (App)context.getApplicationContext();
			app.reloadWidgetModel();
        	
        }
		
	}

}

/*
 * Runs a one-time local load of channel data on the IntentService worker thread. onCreate builds a
 * LocalExecutor from the app resources and content resolver, and each intent handled afterwards
 * feeds Constants.CHANNELS through a ChannelHandler. An optional ResultReceiver, passed in by
 * buildIntent(context, receiver), hears about progress. It gets RUNNING first, then ERROR with the
 * exception text if the load throws, and FINISHED in every case, so a listener that sees ERROR
 * still gets FINISHED after it.
 */
package com.belsanor.mobile.tvbox.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.belsanor.mobile.tvbox.Constants;
import com.belsanor.mobile.tvbox.io.ChannelHandler;
import com.belsanor.mobile.tvbox.io.LocalExecutor;

public class InitService extends IntentService {
	
	private static final String TAG = InitService.class.getSimpleName();
	
	/**
	 * Status codes start at Activity.RESULT_FIRST_USER (1), giving 1, 2 and 3, so they do not
	 * clash with the built-in result codes.
	 */
	public static final int STATUS_RUNNING = Activity.RESULT_FIRST_USER + 0;
    public static final int STATUS_ERROR = Activity.RESULT_FIRST_USER + 1;
    public static final int STATUS_FINISHED = Activity.RESULT_FIRST_USER + 2;
	
    private static final String EXTRA_STATUS_RECEIVER = Constants.AUTHORITY + ".extra.STATUS_RECEIVER";
	
	/**
	 * Created in onCreate, which the framework calls before any onHandleIntent, so it is set
	 * whenever an intent is handled.
	 */
	private LocalExecutor localExecutor;
	
	/**
     * Generate and return a {@link Intent} that will start {@link InitService}
     */
    public static Intent buildIntent(Context context) {
        return new Intent(Intent.ACTION_SYNC, null, context, InitService.class);
    }

    /**
     * Generate and return a {@link Intent} that will start {@link InitService}
     * with the given {@link ResultReceiver} as {@link #EXTRA_STATUS_RECEIVER}.
     */
    public static Intent buildIntent(Context context, ResultReceiver receiver) {
        final Intent intent = buildIntent(context);
        intent.putExtra(EXTRA_STATUS_RECEIVER, receiver);
        return intent;
    }

	public InitService() {
		super(TAG);
	}
	
	@Override
    public void onCreate() {
        super.onCreate();

        ContentResolver resolver = getContentResolver();
        localExecutor = new LocalExecutor(getResources(), resolver);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Log.i(Constants.TAG, TAG + ".onHandleIntent(" + intent.toString() + ")");
		
		// The receiver is optional; buildIntent(context) without one makes every send below a
		// no-op.
		final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
        if (receiver != null) receiver.send(STATUS_RUNNING, Bundle.EMPTY);
        
        try {
        	
        	final long startLocal = System.currentTimeMillis();
            // Any exception from the load is caught below, so a failed load still ends in FINISHED
            // rather than leaving the receiver waiting.
            localExecutor.execute(this, Constants.CHANNELS, new ChannelHandler());
            final long endLocal = System.currentTimeMillis();
            Log.v(Constants.TAG, TAG + ": local sync took " + (endLocal-startLocal) + "ms");
            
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
        if (receiver != null) receiver.send(STATUS_FINISHED, Bundle.EMPTY);
		
	}

}

/*
 * Handles each intent on the IntentService worker thread by writing log lines only: entry, an
 * elapsed time and completion.
 */
package com.belsanor.mobile.tvbox.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.belsanor.mobile.tvbox.Constants;

public class TimeUpdateService extends IntentService {
	
	private static final String TAG = TimeUpdateService.class.getSimpleName();
	
	public TimeUpdateService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
        Log.i(Constants.TAG, TAG + ".onHandleIntent(" + intent.toString() + ")");
        
        try {
        	
        	// The two clock reads run back to back, so the logged duration spans nothing between
        	// them and comes out at about zero milliseconds.
        	final long startLocal = System.currentTimeMillis();
            final long endLocal = System.currentTimeMillis();
            Log.v(Constants.TAG, TAG + ": time sync took " + (endLocal-startLocal) + "ms");
            
        } catch (Exception e) {
        	
            Log.e(Constants.TAG, TAG + ": Problem while time syncing", e);

        }
        
        Log.v(Constants.TAG, TAG + ": time sync finished");

	}

}

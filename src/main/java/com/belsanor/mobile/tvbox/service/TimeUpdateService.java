package com.belsanor.mobile.tvbox.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * Only logs; no time sync is done between the two timestamps, so the reported duration is about 0
 * ms.
 */
public class TimeUpdateService extends IntentService {
	
	private static final String TAG = TimeUpdateService.class.getSimpleName();
	
	public TimeUpdateService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
        Log.i("tvbox", TAG + ".onHandleIntent(" + intent.toString() + ")");
        
        try {
        	
        	final long startLocal = System.currentTimeMillis();
            final long endLocal = System.currentTimeMillis();
            Log.v("tvbox", TAG + ": time sync took " + (endLocal-startLocal) + "ms");
            
        } catch (Exception e) {
        	
            Log.e("tvbox", TAG + ": Problem while time syncing", e);

        }
        
        Log.v("tvbox", TAG + ": time sync finished");

	}

}

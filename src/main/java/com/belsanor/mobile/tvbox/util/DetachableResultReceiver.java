package com.belsanor.mobile.tvbox.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.belsanor.mobile.tvbox.Constants;

/**
 * ResultReceiver that passes results on to a Receiver which can be detached while an activity is
 * recreated; a result that arrives while detached is recorded as received.
 */
public class DetachableResultReceiver extends ResultReceiver {

	private Receiver receiver;
	private boolean received;

	public interface Receiver {
		void onReceiveResult(int resultCode, Bundle resultData);
	}

	public DetachableResultReceiver(Handler handler, Receiver receiver) {
		super(handler);
		this.receiver = receiver;
	}

	public void setReceiver(Receiver receiver) {
		this.receiver = receiver;
	}

	/**
	 * Until setReceiver is called again, results are not replayed; only isReceived records that
	 * one came.
	 */
	public void clearReceiver() {
		receiver = null;
	}

	public boolean isReceived() {
		return received;
	}

	public void setReceived(boolean received) {
		this.received = received;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (receiver != null) {
			receiver.onReceiveResult(resultCode, resultData);
		} else {
			// The result data itself is lost here; a new receiver can check isReceived and reset
			// it with setReceived(false).
			received = true;
			Log.w(Constants.TAG, "Dropping result on floor for code " + resultCode);
		}
	}
}

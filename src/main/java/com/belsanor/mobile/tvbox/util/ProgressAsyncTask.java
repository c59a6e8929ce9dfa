package com.belsanor.mobile.tvbox.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * AsyncTask bound to an activity that may be recreated: it shows a progress dialog on its target
 * while it runs and hands the current target to doInBackground and onPostExecute.
 */
public abstract class ProgressAsyncTask<Params, Progress, Result, Target extends Activity>
		extends AsyncTask<Params, Progress, Result> {

	/**
	 * The arguments for ProgressDialog.show, kept so the same dialog can be rebuilt on each new
	 * target.
	 */
	public static class ProgressDialogInfo {
		final CharSequence title;
		final CharSequence message;
		final boolean indeterminate;
		final boolean cancelable;

		public ProgressDialogInfo(CharSequence title, CharSequence message,
				boolean indeterminate, boolean cancelable) {
			this.title = title;
			this.message = message;
			this.indeterminate = indeterminate;
			this.cancelable = cancelable;
		}
	}

	private Target target;
	private final ProgressDialogInfo dialogInfo;
	private ProgressDialog dialog;

	public ProgressAsyncTask(Target target, ProgressDialogInfo dialogInfo) {
		this.target = target;
		this.dialogInfo = dialogInfo;
	}

	/**
	 * Points the task at a new activity instance; the dialog is shown again there while running.
	 */
	public void setTarget(Target target) {
		this.target = target;
		// A pending task gets its dialog from onPreExecute and a finished one needs none, so only
		// a running task shows one here.
		if (getStatus() == Status.RUNNING) {
			showDialog();
		}
	}

	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	private void showDialog() {
		// Any earlier dialog is closed first, so at most one is open, also after setTarget moves
		// to a new activity.
		dismissDialog();
		dialog = ProgressDialog.show(target, dialogInfo.title, dialogInfo.message,
				dialogInfo.indeterminate, dialogInfo.cancelable);
	}

	@Override
	protected void onPreExecute() {
		showDialog();
	}

	@Override
	protected final Result doInBackground(Params... params) {
		// The target is read once, here; a later setTarget does not reach the background work
		// already running.
		return doInBackground(target, params);
	}

	protected abstract Result doInBackground(Target target, Params... params);

	@Override
	protected final void onPostExecute(Result result) {
		// Uses the target set last, so the result goes to the recreated activity.
		onPostExecute(target, result);
	}

	/**
	 * Overrides should call super so the dialog is dismissed.
	 */
	protected void onPostExecute(Target target, Result result) {
		dismissDialog();
	}
}

/*
 * Builds the settings screen from the preference XML and wires listeners that save each change at
 * once and then act on it. Turning refresh on or off schedules or cancels SyncService updates, and
 * the widget options enable or disable the widget interval entry. A new general timeshift runs a
 * background task that writes it to the preferences and to the channel provider. Status summaries
 * are re-read from SharedPreferences after each change. The TimeshiftTask lives in a SavedState
 * object handed over as the non-configuration instance, so a rotation keeps the task and points it
 * at the new activity.
 */
package com.belsanor.mobile.tvbox.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.belsanor.mobile.tvbox.R;
import com.belsanor.mobile.tvbox.app.App;
import com.belsanor.mobile.tvbox.domain.TimeZoneOffset;
import com.belsanor.mobile.tvbox.provider.ChannelContract;
import com.belsanor.mobile.tvbox.service.SyncService;
import com.belsanor.mobile.tvbox.util.AnalyticsUtils;
import com.belsanor.mobile.tvbox.util.PreferenceUtils;
import com.belsanor.mobile.tvbox.util.ProgressAsyncTask;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Dialog ids passed to showDialog and matched again in onCreateDialog.
	 */
	private static final int DIALOG_WARNING_AUTOREFRESH = 2;
	private static final int DIALOG_WARNING_REFRESH_INTERVAL = 4;

	/**
	 * Holder returned by onRetainNonConfigurationInstance; its fields survive a configuration
	 * change while the activity object itself is replaced.
	 */
	private static class SavedState {
		TimeshiftTask timeshiftTask;
	}
	
	private SavedState state;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        addPreferencesFromResource(R.xml.preference);
        
        // Non-null only when the activity is recreated after a configuration change and the
        // previous instance returned its state.
        state = (SavedState)getLastNonConfigurationInstance();
        
        final boolean previousState = state != null;
        
        if (previousState) {
        	// Restore state
	        if (state.timeshiftTask != null) {
	        	// The retained task still points at the destroyed activity; rebinding lets its
	        	// progress dialog and onPostExecute use this instance.
	        	state.timeshiftTask.setTarget(this);
	        }	
        }
        else {
        	// Initialize state attributes
        	state = new SavedState();
        }

        AnalyticsUtils.getInstance(this).trackPageView("/Settings");

		// The listeners are wired before the summaries are filled. setUpTimeshiftPreference must
		// run before setUpTimeshiftStatus because the status call selects a value that has to
		// match one of the entry values installed there.
		setUpRefreshPreferences();
		setUpRefreshStatus();
		
		setUpWidgetRefreshStatus();
		
		setUpTimeshiftPreference();
		setUpTimeshiftStatus();
		
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Pass current task instance to next Activity instance
    	return state;
    }

    @Override
    protected void onDestroy() {
		super.onDestroy();

        if (state.timeshiftTask != null) {
        	// Dismisses the progress dialog bound to this instance; the task keeps running, and a
        	// new instance reattaches it in onCreate.
        	state.timeshiftTask.dismissDialog();
        }
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// The framework creates each id's dialog once and reuses it on later showDialog calls.
		switch (id) {
		case DIALOG_WARNING_AUTOREFRESH:
			AlertDialog.Builder messageBuilderAutoRefresh = new AlertDialog.Builder(this);
			messageBuilderAutoRefresh.setTitle(R.string.warning_autorefresh_title);
			messageBuilderAutoRefresh.setMessage(R.string.warning_autorefresh_body);
			// The OK handler is empty; the button only closes the dialog.
			messageBuilderAutoRefresh.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//do nothing
				}
			});
			dialog = messageBuilderAutoRefresh.create();
			break;
		case DIALOG_WARNING_REFRESH_INTERVAL:
			AlertDialog.Builder messageBuilderRefreshInterval = new AlertDialog.Builder(this);
			messageBuilderRefreshInterval.setTitle(R.string.warning_refreshinterval_title);
			messageBuilderRefreshInterval.setMessage(R.string.warning_refreshinterval_body);
			messageBuilderRefreshInterval.setIcon(android.R.drawable.ic_dialog_alert);
			messageBuilderRefreshInterval.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//do nothing
				}
			});
			dialog = messageBuilderRefreshInterval.create();
			break;
		default:
			// Unknown ids fall back to the framework default, which returns null.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	private void setUpRefreshPreferences() {
		
		// The background data setting is read each time the refresh screen opens, but only once
		// here to enable the auto refresh switch; the switch is not re-evaluated while this screen
		// stays open.
		final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		final PreferenceScreen refreshScreen = (PreferenceScreen) findPreference("screen_refresh");
		refreshScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Returning false leaves the click unhandled, so the sub-screen still opens and
				// the warning appears on top of it only when background data is off.
				if (!connectivityManager.getBackgroundDataSetting()) {
					showDialog(DIALOG_WARNING_AUTOREFRESH);
				}
				return false;
			}
			
		});
		
		final Preference autoRefreshPref = findPreference(getString(R.string.pref_key_auto_refresh));
		autoRefreshPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final Boolean checked = (Boolean) newValue;

                // The flag is committed before scheduleUpdate or cancelUpdate is called, so the
                // stored value is already current when SyncService runs; returning true lets the
                // preference store it as well.
                SharedPreferences.Editor edit = getPreferenceManager().getSharedPreferences().edit();
                edit.putBoolean(getString(R.string.pref_key_auto_refresh), checked).commit();

                if (checked) {
                    SyncService.scheduleUpdate(getApplicationContext(), System.currentTimeMillis());
                } else {
                    SyncService.cancelUpdate(getApplicationContext());
                }

                // Refreshes the status line from the stored lastUpdate and refreshAt values.
                setUpRefreshStatus();
                return true;
            }

		});
		autoRefreshPref.setEnabled(connectivityManager.getBackgroundDataSetting());
				
		final Preference refreshIntervalPref = findPreference(getString(R.string.pref_key_refresh_interval));
		refreshIntervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // ListPreference values arrive as strings; parseInt below throws
                // NumberFormatException for a non-numeric entry.
                final String refreshInterval = (String) newValue;

                SharedPreferences.Editor edit = getPreferenceManager().getSharedPreferences().edit();
                edit.putString(getString(R.string.pref_key_refresh_interval), refreshInterval).commit();

                // Any interval change reschedules from the current time.
                SyncService.scheduleUpdate(getApplicationContext(), System.currentTimeMillis());
                setRefreshIntervalSummary(refreshIntervalPref, refreshInterval);
                setUpRefreshStatus();

                // show warning
                if (Integer.parseInt(refreshInterval) <= 43200) {
                    showDialog(DIALOG_WARNING_REFRESH_INTERVAL);

                }
                return true;
            }

        });
		
		// With no stored interval, the summary keeps whatever the XML gives it.
		String refreshInterval = PreferenceUtils.getString(this, R.string.pref_key_refresh_interval, null);
		if (refreshInterval != null) {
			setRefreshIntervalSummary(refreshIntervalPref, refreshInterval);
		}
		
		final Preference widgetRefreshInterval = findPreference(getString(R.string.pref_key_widget_refresh_interval));
		
		final Preference widgetAutoUpdate = findPreference(getString(R.string.pref_key_widget_auto_refresh));
		widgetAutoUpdate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final Boolean checked = (Boolean) newValue;

                SharedPreferences.Editor edit = getPreferenceManager().getSharedPreferences().edit();
                edit.putBoolean(getString(R.string.pref_key_widget_auto_refresh), checked).commit();

                // Only when turned on is the widget manager told that the redraw completed; in
                // both cases the interval entry follows the checkbox.
                if (checked) {
                    App application = (App) getApplicationContext();
                    application.getWidgetManager().onRedrawComplete();
                    widgetRefreshInterval.setEnabled(true);
                } else {
                    widgetRefreshInterval.setEnabled(false);
                }
                return true;
            }
        });
				
		widgetRefreshInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final String refreshInterval = (String) newValue;

                SharedPreferences.Editor edit = getPreferenceManager().getSharedPreferences().edit();
                // After saving, setUpWidgetRefreshStatus re-reads the stored value to choose the
                // summary.
                edit.putString(getString(R.string.pref_key_widget_refresh_interval), refreshInterval).commit();

                setUpWidgetRefreshStatus();
                return true;
            }
        });
	}

	private void setUpWidgetRefreshStatus(){
		final Preference widgetAutoUpdate = findPreference(getString(R.string.pref_key_widget_auto_refresh));
		final Preference widgetRefreshInterval = findPreference(getString(R.string.pref_key_widget_refresh_interval));

		// The interval is enabled only while widget auto refresh is checked.
		widgetRefreshInterval.setEnabled(((CheckBoxPreference) widgetAutoUpdate).isChecked());
		// With a stored value, only 3000, 5000, 6000 and 8000 map to a summary. Any other number
		// leaves the summary as it is, and a non-numeric string throws.
		String refreshInterval = PreferenceUtils.getString(this, R.string.pref_key_widget_refresh_interval, null);
		
		if (refreshInterval != null) {
			switch (Integer.parseInt(refreshInterval)){
				case 3000:
					widgetRefreshInterval.setSummary(getString(R.string.refresh_interval_tree_sec));
					break;
				case 5000:
					widgetRefreshInterval.setSummary(getString(R.string.refresh_interval_five_sec));
					break;
				case 6000:
					widgetRefreshInterval.setSummary(getString(R.string.refresh_interval_six_sec));
					break;
				case 8000:
					widgetRefreshInterval.setSummary(getString(R.string.refresh_interval_eight_sec));
					break;
			}
		} else {
			// With no stored value, the summary shows the five-second text and the
			// pref_widget_refresh_interval_def default is written, so later reads find a value.
			widgetRefreshInterval.setSummary(getString(R.string.refresh_interval_five_sec));
			SharedPreferences.Editor edit = getPreferenceManager().getSharedPreferences().edit();
			edit.putString(getString(R.string.pref_key_widget_refresh_interval), getString(R.string.pref_widget_refresh_interval_def)).commit();
		}
	}
	
	private void setUpRefreshStatus() {
		// Both values are read as stored strings and inserted into the status text without
		// formatting.
		String lastUpdate = PreferenceUtils.getString(this, "lastUpdate", null);
		String refreshAt = PreferenceUtils.getString(this, "refreshAt", null);
		
		Preference prefRefreshStatus = findPreference("pref_key_refresh_status");
		// Three templates cover both values, only lastUpdate, or only refreshAt; with neither
		// stored, the summary is left unchanged.
		if (lastUpdate != null && refreshAt != null) {
			prefRefreshStatus.setSummary(getString(R.string.refresh_status1, lastUpdate, refreshAt));
		} else if (lastUpdate != null) {
			prefRefreshStatus.setSummary(getString(R.string.refresh_status2, lastUpdate));
		} else if (refreshAt != null) {
			prefRefreshStatus.setSummary(getString(R.string.refresh_status3, refreshAt));
		}
	}
	
	private void setRefreshIntervalSummary(Preference refreshIntervalPref, String refreshInterval) {
		if (refreshInterval != null) {
			// The values and descs arrays are parallel: the index of the value that matches,
			// compared ignoring case, picks the description. No match leaves the summary
			// unchanged.
			final String[] refreshIntervals = getResources().getStringArray(R.array.array_refresh_interval_values);
			for (int i = 0; i < refreshIntervals.length; i++) {
				if (refreshInterval.equalsIgnoreCase(refreshIntervals[i])) {
					final String[] refreshIntervalDescs = getResources().getStringArray(R.array.array_refresh_interval_descs);
					refreshIntervalPref.setSummary(refreshIntervalDescs[i]);
					break;
				}
			}
		}
	}
	
	private void setUpTimeshiftPreference() {
		// The entries are set in code from TimeZoneOffset; ListPreference pairs values and labels
		// by index, so both arrays must be in the same order.
		final CharSequence[] values = TimeZoneOffset.getValues();
		final CharSequence[] labels = TimeZoneOffset.getLabels(SettingsActivity.this);
		
		ListPreference lp = (ListPreference) findPreference(getString(R.string.pref_key_timeshift_general));
		lp.setEntryValues(values);
		lp.setEntries(labels);
		
		lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Integer.valueOf throws NumberFormatException on a non-numeric value.
				int generalTime = Integer.valueOf((String)newValue);
				Log.d(null,"generalTime: " + generalTime);
				// Returning true also lets the ListPreference store the value; the task writes the
				// same value again and refreshes the summary when it is done.
				updateTimeshift(generalTime);
				return true;
			}
		});	
		
	}
	
	private void setUpTimeshiftStatus() {
		final ListPreference lp = (ListPreference) findPreference(getString(R.string.pref_key_timeshift_general));
		// TimeZoneOffset is built from the stored string, which may be null here; its shift and
		// label set both the selected value and the summary.
		String generalTimeshiftStr = PreferenceUtils.getString(this, R.string.pref_key_timeshift_general, null);
		final TimeZoneOffset tzo = new TimeZoneOffset(this, generalTimeshiftStr);
		lp.setValue(String.valueOf(tzo.getShift()));
		lp.setSummary(tzo.getLabel());
	}
	
	private void updateTimeshift(int generalTime) {
		// While a task is running this call does nothing, so a change made during an update is
		// stored by the preference but not sent to the provider. A finished task is replaced
		// because an AsyncTask can execute only once; a pending one is executed as it is.
		final boolean taskRunning = state.timeshiftTask != null && state.timeshiftTask.getStatus() == AsyncTask.Status.RUNNING;
        final boolean taskFinished = state.timeshiftTask != null && state.timeshiftTask.getStatus() == AsyncTask.Status.FINISHED;

        if (!taskRunning) {

            if (state.timeshiftTask == null || taskFinished) {

            	final ProgressAsyncTask.ProgressDialogInfo pdi = new ProgressAsyncTask.ProgressDialogInfo(null, getString(R.string.pref_timeshift_update_running), true, false);
            	state.timeshiftTask = new TimeshiftTask(this, pdi);
            }

            state.timeshiftTask.execute(generalTime);
        }
	}
	
	/**
	 * Static, so it holds no implicit reference to the activity; ProgressAsyncTask passes the
	 * current target into the callbacks, and setTarget rebinds it after rotation.
	 */
	private static class TimeshiftTask extends ProgressAsyncTask<Integer, Void, Boolean, SettingsActivity> {
		
		public TimeshiftTask(SettingsActivity target, ProgressAsyncTask.ProgressDialogInfo pdi) {
			super(target, pdi);
		}

		@Override
		protected Boolean doInBackground(SettingsActivity target, Integer... params) {
			// params[0] is the single shift passed to execute in updateTimeshift.
			int generalTime = params[0];
			
			Boolean result = true;
			
			// The preference is written first, then the provider update with no selection sets
			// global_time_shift. Any exception from either step yields false, and a preference
			// already written is not rolled back.
			try {
				// 1. save preferences
				PreferenceUtils.putString(target, R.string.pref_key_timeshift_general, String.valueOf(generalTime));
				
				// 2. update content provider
				ContentValues values = new ContentValues();
				values.put("global_time_shift", generalTime);
				target.getContentResolver().update(ChannelContract.CONTENT_URI, values, null, null);
			} catch (Exception e) {
				result = false;
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(SettingsActivity target, Boolean result) {
			super.onPostExecute(target, result);
			
			if (!result) {
				Toast.makeText(target, R.string.pref_timeshift_update_failed, Toast.LENGTH_LONG).show();
			} else {
				// On success the selected value and summary are re-read from the saved preference.
				target.setUpTimeshiftStatus();
			}
		}
		
	}
	
}

/*
 * Shows one channel's header and its programme schedule, split into one tab per weekday. The
 * channel id comes from the intent's data URI. loadChannel fills the header from the provider, and
 * refresh starts LoadService with a DetachableResultReceiver. The service's status callbacks drive
 * the loadRunning flag, and when a load finishes, setupTabs rebuilds the tabs from the channel's
 * loaded date range. The receiver and flag live in a State object handed across configuration
 * changes, so a new instance reattaches to a running load. Toggling a favorite writes to the
 * provider on a background task and shows or hides the time-shift bar.
 */
package com.belsanor.mobile.tvbox.ui;

import android.app.TabActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.belsanor.mobile.tvbox.Constants;
import com.belsanor.mobile.tvbox.R;
import com.belsanor.mobile.tvbox.app.App;
import com.belsanor.mobile.tvbox.domain.Category;
import com.belsanor.mobile.tvbox.domain.Channel;
import com.belsanor.mobile.tvbox.domain.ChannelRange;
import com.belsanor.mobile.tvbox.domain.TimeZoneOffset;
import com.belsanor.mobile.tvbox.provider.ProgrammContract;
import com.belsanor.mobile.tvbox.service.LoadService;
import com.belsanor.mobile.tvbox.util.AnalyticsUtils;
import com.belsanor.mobile.tvbox.util.DetachableResultReceiver;
import com.belsanor.mobile.tvbox.util.UIUtils;

public class ChannelScheduleActivity extends TabActivity implements DetachableResultReceiver.Receiver {

	private static final String TAG = ChannelScheduleActivity.class.getSimpleName();

	/**
	 * State holds what must outlive one activity instance across a configuration change: the
	 * receiver the service reports to, and whether a load is in flight.
	 */
	private static class State {
		DetachableResultReceiver receiver;
		/**
		 * This flag keeps refresh from starting a second load. It is set both when the service is
		 * started and when STATUS_RUNNING arrives.
		 */
		boolean loadRunning = false;
	}

	private State state;
	private long channelId;
	private Channel channel;
    private ToggleFavoriteTask toggleFavoriteTask = null;
    private View timeShiftBar;
    private TextView timeShiftInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(Constants.TAG, TAG + ".onCreate " + hashCode());
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final Uri channelUri = intent.getData();
		// Without a data URI there is no channel id. In that case state stays null, which is why
		// onDestroy checks it.
		if( channelUri == null ){
			finish();
			return;
		}
		// parseId reads the last path segment as a number; for example, a URI ending in /42 gives
		// channel 42.
		channelId = ContentUris.parseId(channelUri);
		setContentView(R.layout.activity_channel_schedule);
		
		timeShiftBar = findViewById(R.id.timeShiftBar);
		timeShiftInfo = (TextView) findViewById(R.id.tv_time_shift_info);
    	AnalyticsUtils.getInstance(this).trackPageView("/ChannelSchedule");
		
		state = (State) getLastNonConfigurationInstance();
		final boolean previousState = state != null;
		if (previousState) {
			// Re-connect with already-running service
			state.receiver.setReceiver(this);
			// If the receiver reports a result already received while the flag still says running,
			// the flag is cleared so that refresh() below can start a new load.
			if (state.receiver.isReceived() && state.loadRunning) {
				state.loadRunning = false;
			}

		} else {
			// Start out not running, but start running if not finished by first refresh
			state = new State();
			// The Handler is created on the main thread, so the service's results reach
			// onReceiveResult on the UI thread.
			state.receiver = new DetachableResultReceiver(new Handler(), this);
		}
		
		// A placeholder tab fills the host until setupTabs replaces it with weekday tabs.
		getTabHost().addTab(getTabHost().newTabSpec("empty").setIndicator("").setContent(R.id.tab_empty));
		
		loadChannel();
		// refresh starts the service only when no load is marked running, so a reattached running
		// load is not started twice.
		refresh();
		App.showRateDialog(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateRefreshStatus();
		// Right after onCreate the flag is already set, so this call starts nothing new.
		// loadChannel re-reads the provider so that the header, favorite state and time-shift
		// label match it after returning from another screen.
		refresh();
		loadChannel();
	}

	@Override
	public void onDestroy() {
		if (state != null) {
			// Only a load still marked as running is stopped, using the same intent shape the load
			// was started with; the flag is cleared so a state retained for the next instance
			// starts the load again.
			if (state.loadRunning) {
				stopService(LoadService.buildIntent(this, channelId, state.receiver));
				state.loadRunning = false;
			}
		}
		super.onDestroy();
	}

	/**
	 * The receiver is detached so that results do not reach the outgoing instance. It is marked
	 * received when no load is running.
	 */
	public Object onRetainNonConfigurationInstance() {
		state.receiver.clearReceiver();
		state.receiver.setReceived(!state.loadRunning);
		return state;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	AnalyticsUtils.getInstance(this).trackEvent("ChannelSchedule", "Click", "OptionsMenu", 0);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.channel_options, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			refresh();
		}else if (item.getItemId() == R.id.menu_preference) {
			UIUtils.goPreference(this);
		}else if (item.getItemId() == R.id.menu_about) {
			UIUtils.goAbout(this);
		}else if (item.getItemId() == R.id.menu_search) {
			onSearchRequested();
		}
		// Unlike the categories screen, the result comes from the superclass rather than always
		// being true.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		switch (resultCode) {
			case LoadService.STATUS_RUNNING : {
				Log.d(Constants.TAG, TAG + ".onReceiveResult(STATUS_RUNNING)");
				state.loadRunning = true;
				updateRefreshStatus();
				break;
			}
			case LoadService.STATUS_FINISHED : {
				Log.d(Constants.TAG, TAG + ".onReceiveResult(STATUS_FINISHED) " + hashCode());
				state.loadRunning = false;
				// Tabs are rebuilt only after a successful load; an error leaves the existing tabs
				// in place.
				setupTabs();
				updateRefreshStatus();
				break;
			}
			case LoadService.STATUS_ERROR : {
				Log.d(Constants.TAG, TAG + ".onReceiveResult(STATUS_ERROR)");
				state.loadRunning = false;
				final String error = getString(R.string.toast_sync_error);
				// The application context is used so the toast does not depend on this activity
				// staying alive.
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
				updateRefreshStatus();
				break;
			}
		}
	}

	public void onClickSchedule(View v) {
		UIUtils.goBackSchedule(this);
	}

	public void onClickView(View v){
		Uri uri = Uri.parse("rtsp://vgtrk.cdnvideo.ru/rtp/vgtrk_mob1.sdp");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	public void onClickFavorites(View v) {
		UIUtils.goBackFavorites(this);
	}
	
	public void onClickCategories(View v) {
		UIUtils.goBackCategories(this);
	}
	
	public void onClickTimeShiftInfo(View v) {
		Toast.makeText(this, getString(R.string.timeshift_info_text), Toast.LENGTH_LONG).show();
	}
	
	public void onClickTimeShift(View v) {
		Intent i = new Intent(this, TimeSettingsDialogActivity.class);
		// The dialog activity receives the channel id under the extra key "channelId".
		i.putExtra("channelId", channelId);
		startActivity(i);
	}

	public void onToggleFavorite(View v) {
        // A new task is created when none is held; onPostExecute clears the field, so each
        // finished toggle allows the next tap to create a fresh task.
        if (toggleFavoriteTask != null) {
        	if(toggleFavoriteTask.getStatus() != AsyncTask.Status.RUNNING) {
        		toggleFavoriteTask.execute();
        	}
        }else{
        	toggleFavoriteTask = new ToggleFavoriteTask((CheckBox) v);
        	toggleFavoriteTask.execute();
        }
	}

	private void loadChannel() {
		// Channel.load may return null. The header is then left as it was, and channel keeps its
		// previous value.
		final Channel newChannel = Channel.load(getContentResolver(), channelId);
		if (newChannel != null) {
			channel = newChannel;
			final ImageView iconView = (ImageView) this.findViewById(R.id.channel_icon);
			final TextView titleView = (TextView) this.findViewById(R.id.channel_title);
			final TextView categoriesView = (TextView) this.findViewById(R.id.channel_categories);
			final CheckBox favoriteView = (CheckBox) this.findViewById(R.id.channel_favorite);
			// Channel icons are drawables named "i" + channel id
			String resName = "i" + channel.id;
			// getIdentifier returns 0 when no drawable has that name; for example, channel 42
			// looks for "i42". If none is found, the layout's default icon stays.
			int resID = getResources().getIdentifier(resName, "drawable", getPackageName());
			if (resID != 0) {
				iconView.setImageResource(resID);
			}
			final Category[] categories = channel.getCategories(getContentResolver());
			// Category names are joined with ", "; for example, two categories named News and
			// Sport show as "News, Sport".
			if (categories.length > 0) {
			    StringBuilder sb = new StringBuilder();  
			    for (int j = 0; j < categories.length; j++) {
			        if (j > 0) {
			            sb.append(", ");
			        }
			        sb.append(categories[j].displayName);
			    }				
			    categoriesView.setText(sb.toString());
			    categoriesView.setVisibility(View.VISIBLE);
			}else{
				categoriesView.setVisibility(View.GONE);
			}
			titleView.setText(channel.getDisplayName());
			favoriteView.setVisibility(View.VISIBLE);
			favoriteView.setChecked(channel.favorite);
			// The time-shift bar is shown only for favorite channels, matching what
			// ToggleFavoriteTask does after a toggle.
			if (channel.favorite) {
				timeShiftBar.setVisibility(View.VISIBLE);
			}else{
				timeShiftBar.setVisibility(View.GONE);
			}
			
			updateTimeShiftInfo();
		}
	}

	private void setupTabs() {
		// When no range is stored, the tabs and visibility stay unchanged.
		final ChannelRange range = ChannelRange.load(getContentResolver(), channelId);
		if (range != null) {
			final TabHost tabHost = getTabHost();
			// Each RangeWeekday covers one day between the range's begin and end times, and each
			// one becomes a tab.
			final UIUtils.RangeWeekday[] days = UIUtils.getRangeWeekdays(range.beginTime, range.endTime);
			if (days.length > 0) {
				getTabHost().setCurrentTab(0);
				tabHost.clearAllTabs();
				
				for(UIUtils.RangeWeekday day : days) {
					// Each tab's content is an activity launched for the programmes of this
					// channel between the day's start and end millis.
					final Uri channelUri = ProgrammContract.buildChannelBetweenUri(channelId,day.startMillis, day.endMillis);
					final Intent intent = new Intent(Intent.ACTION_VIEW, channelUri).addCategory(Intent.CATEGORY_TAB);
					// The tab label is the abbreviated weekday of the day's start time.
					final String tabLabel = DateUtils.formatDateTime(this, day.startMillis, DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_ABBREV_WEEKDAY);
					tabHost.addTab(tabHost.newTabSpec(day.weekday).setIndicator(tabLabel).setContent(intent));
				}
			}else{
				tabHost.addTab(getTabHost().newTabSpec("empty").setIndicator("").setContent(R.id.tab_empty));
			}
			// The tab host is shown only when at least one day exists; otherwise the empty view is
			// shown.
			tabHost.setVisibility(days.length>0 ? View.VISIBLE:View.GONE);
			findViewById(android.R.id.empty).setVisibility(days.length>0 ? View.GONE:View.VISIBLE);
		}
	}

	public void refresh() {
		if(!state.loadRunning) {
			startService(LoadService.buildIntent(this,channelId, state.receiver));
			// The flag is set at once, not when STATUS_RUNNING arrives, so repeated refreshes
			// before that callback start no further service calls.
			state.loadRunning = true;	
		}
	}
	
	private void updateRefreshStatus() {
		final boolean loadRunning = state.loadRunning;
		// While loading, the spinner is shown and the tabs and empty view are hidden. Once loading
		// stops, only the spinner is hidden, and setupTabs decides the visibility of the others.
		findViewById(R.id.loading).setVisibility(loadRunning ? View.VISIBLE:View.GONE);
		if (loadRunning) {
			TabHost tabHost = getTabHost();
			if (tabHost.getVisibility() == View.VISIBLE) {
				tabHost.setVisibility(View.GONE);
			}
			View emptyView = findViewById(android.R.id.empty);
			if (emptyView.getVisibility() == View.VISIBLE) {
				emptyView.setVisibility(View.GONE);
			}
		}
	}
	
	private class ToggleFavoriteTask extends AsyncTask<Void, Void, Void> {

		private final CheckBox checkBox;
		
		public ToggleFavoriteTask(CheckBox checkBox) {
			this.checkBox = checkBox;
		}

        @Override
        protected void onPreExecute() {
        	// The checkbox is disabled while the write runs, so further taps cannot start another
        	// toggle.
        	checkBox.setEnabled(false);
        	checkBox.setClickable(false);
        }

		@Override
		protected Void doInBackground(Void... params) {
	        if(channel != null) {
	        	// The flag is flipped in memory, and the channel's full content values are written
	        	// through the provider off the UI thread.
	        	channel.favorite = !channel.favorite;
	        	getContentResolver().update(channel.buildUri(), channel.toContentValues(), null, null);
	        }
			return null;
		}

        @Override
        protected void onPostExecute(Void result) {
            toggleFavoriteTask = null;
        	// The checkbox is set from the stored flag, not from the tap, so it always matches
        	// what was written.
        	checkBox.setChecked(channel.favorite);
        	checkBox.setEnabled(true);
        	checkBox.setClickable(true);
        	if(channel.favorite) {
        		timeShiftBar.setVisibility(View.VISIBLE);
        	}else {
        		timeShiftBar.setVisibility(View.GONE);
        	}
        }

	}
	
	private void updateTimeShiftInfo(){
    	// The label is derived from the channel's actual time shift. It is called only after a
    	// channel has loaded, because it reads channel.
    	final TimeZoneOffset tzo = new TimeZoneOffset(this, channel.getActualTimeShift());
    	timeShiftInfo.setText(tzo.getLabel());
	}
}

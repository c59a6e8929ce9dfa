/*
 * Lists programmes in one of three modes: for a single channel, for a favourites URI, or for a
 * search query. onNewIntent, which onCreate also calls, chooses the URI, projection and layout and
 * starts an asynchronous query, and onQueryComplete swaps the resulting cursor into
 * ProgrammAdapter, which builds a Programm for each row. The channelId field set in onNewIntent
 * tells the adapter whether to show channel icons. While the screen is resumed, clock broadcasts
 * redraw the rows so that now-playing progress bars advance, and tapping a row opens that
 * programme's join URI.
 */
package com.belsanor.mobile.tvbox.ui;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsanor.mobile.tvbox.Constants;
import com.belsanor.mobile.tvbox.R;
import com.belsanor.mobile.tvbox.domain.Category;
import com.belsanor.mobile.tvbox.domain.Programm;
import com.belsanor.mobile.tvbox.provider.ProgrammContract;
import com.belsanor.mobile.tvbox.provider.ProgrammSearchContract;
import com.belsanor.mobile.tvbox.util.AnalyticsUtils;
import com.belsanor.mobile.tvbox.util.NotifyingAsyncQueryHandler;
import com.belsanor.mobile.tvbox.util.UIUtils;

@SuppressWarnings("deprecation")
public class ProgrammsActivity extends ListActivity implements NotifyingAsyncQueryHandler.NotifyingQueryListener {

  private static final String TAG = ProgrammsActivity.class.getSimpleName();

  private ProgrammAdapter adapter;
  private NotifyingAsyncQueryHandler handler;

  private Uri uri;
  /**
   * Reset to 0 at the start of every intent and set only for channel URIs.
   */
  private long channelId;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.i(Constants.TAG, TAG + ".onCreate()");
    super.onCreate(savedInstanceState);

    handler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
    adapter = new ProgrammAdapter(this);

    // Sending the first intent through onNewIntent lets the first launch and later intents share
    // one setup path.
    onNewIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {

    // The plain projection serves the channel and favourites lists, and the search branch swaps in
    // the joined search projection.
    String[] projection = ProgrammContract.PROJECTION;
    channelId = 0;

    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
      final String query = intent.getStringExtra(SearchManager.QUERY);
      // The raw query text typed by the user becomes a search URI for the provider.
      uri = ProgrammContract.buildSearchUri(query);
      projection = ProgrammSearchContract.JOIN_PROJECTION;

      AnalyticsUtils.getInstance(this).trackPageView("/Programms/Search");
      // Each branch picks its own layout, and setListAdapter runs afterwards so the adapter
      // attaches to the list in whichever layout was just set.
      setContentView(R.layout.activity_programms_search);

      final CharSequence title = getString(R.string.title_search_query, query);
      ((TextView) findViewById(R.id.title_query)).setText(title);
    } else {

      uri = intent.getData();
      // A non-search intent with no data URI leaves nothing to list, so the activity finishes.
      if (uri == null) {
        finish();
        return;
      }

      if (ProgrammContract.isChannelUri(uri)) {
        // channelId is 0 for search and favorites lists. The adapter relies on that 0 to show
        // channel icons.
        channelId = ProgrammContract.getChannelId(uri);
        AnalyticsUtils.getInstance(this).trackPageView("/Programms/Channel");
      } else {
        AnalyticsUtils.getInstance(this).trackPageView("/Programms/Favorite");
      }
      setContentView(R.layout.activity_programms_content);
    }

    setListAdapter(adapter);

    // Every mode uses the same sort order, and the rows arrive later in onQueryComplete.
    handler.startQuery(uri, projection, ProgrammContract.SORT_ORDER);
  }

  @Override
  protected void onResume() {
    super.onResume();
    final IntentFilter filter = new IntentFilter();
    // TIME_TICK arrives once a minute, and Android delivers it only to receivers registered at
    // runtime, which is why registration happens here.
    filter.addAction(Intent.ACTION_TIME_TICK);
    filter.addAction(Intent.ACTION_TIME_CHANGED);
    filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

    // The Handler is created on the main thread, so onReceive runs there; registering in onResume
    // and unregistering in onPause keeps the two calls paired.
    registerReceiver(receiver, filter, null, new Handler());
  }

  @Override
  public void onPause() {
    super.onPause();
    unregisterReceiver(receiver);
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // The adapter turns the cursor row at this position into a Programm.
    final Programm programme = adapter.getItem(position);
    // A programme with id 7 gives the join content URI with /7 appended, which is opened with
    // ACTION_VIEW.
    final Uri programmUri = ContentUris.withAppendedId(ProgrammContract.JOIN_CONTENT_URI,
        programme.id);
    final Intent intent = new Intent(Intent.ACTION_VIEW, programmUri);
    startActivity(intent);
  }

  public void onQueryComplete(int token, Object cookie, Cursor cursor) {
    // The activity now manages the cursor's lifecycle. changeCursor closes whichever cursor the
    // adapter held before, so that one is no longer managed.
    stopManagingCursor(adapter.getCursor());
    startManagingCursor(cursor);
    adapter.changeCursor(cursor);
  }

  public void onClickSchedule(View v) {
    UIUtils.goBackSchedule(this);
  }

  public void onClickFavorites(View v) {
    UIUtils.goBackFavorites(this);
  }

  public void onClickCategories(View v) {
    UIUtils.goBackCategories(this);
  }

  private void updateNowView(boolean forceScroll) {
    // notifyDataSetChanged makes the list call bindView again for visible rows, so isNowPlaying
    // and getProgress are evaluated again each time a broadcast arrives.
    adapter.notifyDataSetChanged();
  }

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      updateNowView(false);
    }
  };

  private class ProgrammAdapter extends CursorAdapter {

    public ProgrammAdapter(Context context) {
      // The adapter starts with no cursor and a count of zero until the first changeCursor call.
      super(context, null);
    }

    @Override
    public Programm getItem(int position) {
      final Cursor cursor = (Cursor) super.getItem(position);
      // A null cursor from the superclass gives a null item instead of a Programm.
      return cursor == null ? null : new Programm(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      // attachToRoot is false because the ListView adds the row itself.
      return getLayoutInflater().inflate(R.layout.list_item_programm, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      // The cursor is already moved to this row's position, so the Programm reflects that row.
      final Programm programme = new Programm(cursor);

      final ImageView icon = (ImageView) view.findViewById(R.id.channel_icon);
      final TextView title = (TextView) view.findViewById(R.id.programme_title);
      final TextView time = (TextView) view.findViewById(R.id.programme_time);
      final TextView categories = (TextView) view.findViewById(R.id.programme_categories);
      final TextView description = (TextView) view.findViewById(R.id.programme_description);
      final ProgressBar progress = (ProgressBar) view.findViewById(R.id.programme_progress);

      // Channel icons are shown only when listing programmes of several channels
      if (channelId == 0) {
        String identifier = "i" + programme.channelId;
        // Unlike the detail screen, a missing drawable falls back to the default channel icon.
        final int resId = getResources().getIdentifier(identifier, "drawable", getPackageName());
        if (resId != 0) {
          icon.setImageResource(resId);
        } else {
          icon.setImageResource(R.drawable.defaultchannel);
        }
      } else {
        // In a single-channel list every row would show the same icon, so it is hidden.
        icon.setVisibility(View.GONE);
      }

      final Category[] categoryArray = programme.getCategories(getContentResolver());
      // The names are joined with ", " just as on the detail screen, and the view is hidden when
      // there are none.
      if (categoryArray.length > 0) {
        final StringBuilder categoryBuilder = new StringBuilder();
        for (int i = 0; i < categoryArray.length; i++) {
          if (i > 0)
            categoryBuilder.append(", ");
          categoryBuilder.append(categoryArray[i].displayName);
        }
        categories.setText(categoryBuilder.toString());
        categories.setVisibility(View.VISIBLE);
      } else {
        categories.setVisibility(View.GONE);
      }
      
      title.setText(programme.getDisplayName());
      // Every row shows the date as well as the time.
      final int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE;
      time.setText(DateUtils.formatDateRange(context, programme.startTime, programme.stopTime, flags));

      if (TextUtils.isEmpty(programme.description)) {
        description.setVisibility(View.GONE);
      } else {
        description.setText(programme.description);
        description.setVisibility(View.VISIBLE);
      }

      // The bar's maximum is the duration and its value is the elapsed part, so with a duration of
      // 60 and progress of 15 a quarter of the bar is filled.
      if (programme.isNowPlaying()) {
        progress.setVisibility(View.VISIBLE);
        progress.setMax(programme.getDuration());
        progress.setProgress(programme.getProgress());
      } else {
        // Rows that are not playing now hide the bar, which also clears it on recycled views.
        progress.setVisibility(View.GONE);
      }

    }
  }

}

/*
 * Shows one programme and its channel, read from the content URI in the launching intent. onCreate
 * starts an asynchronous query, and onQueryComplete builds a Channel and a Programm from the first
 * row of the joined cursor and fills two groups of views. The channel and programme fields stay
 * null until that callback runs, so the click handlers check them first. The favourite checkbox
 * runs a ToggleFavoriteTask, which flips the channel's flag and sends an asynchronous update
 * through the same query handler, keeping the checkbox disabled until it finishes.
 */
package com.belsanor.mobile.tvbox.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsanor.mobile.tvbox.R;
import com.belsanor.mobile.tvbox.domain.Category;
import com.belsanor.mobile.tvbox.domain.Channel;
import com.belsanor.mobile.tvbox.domain.Programm;
import com.belsanor.mobile.tvbox.provider.ProgrammContract;
import com.belsanor.mobile.tvbox.util.AnalyticsUtils;
import com.belsanor.mobile.tvbox.util.NotifyingAsyncQueryHandler;
import com.belsanor.mobile.tvbox.util.UIUtils;

public class ProgrammDetailActivity extends Activity implements NotifyingAsyncQueryHandler.NotifyingQueryListener {

  /**
   * Used for the initial query and for the favourite update; it reports query results back to this
   * activity.
   */
  private NotifyingAsyncQueryHandler handler;
  /**
   * Null until a query returns a row, which is why both search handlers check it.
   */
  Programm programme;
  private Channel channel;
  /**
   * Holds the current toggle task and is reset to null in onPostExecute, so the next click creates
   * a fresh task.
   */
  private ToggleFavoriteTask toggleFavoriteTask = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, so this call has to come first.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setContentView(R.layout.activity_programm_detail);
    AnalyticsUtils.getInstance(this).trackPageView("/ProgrammDetail");

    final Uri uri = getIntent().getData();
    // Without a data URI there is nothing to query, so the screen closes at once.
    if (uri == null) {
      finish();
      return;
    }

    handler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
    // The join projection puts channel and programme columns in one row, which both constructors
    // in onQueryComplete read.
    handler.startQuery(uri, ProgrammContract.JOIN_PROJECTION, ProgrammContract.SORT_ORDER);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    AnalyticsUtils.getInstance(this).trackEvent("ProgrammDetail", "Click", "OptionsMenu", 0);
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.programm_options, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_preference) {
      UIUtils.goPreference(this);
    } else if (item.getItemId() == R.id.menu_about) {
      UIUtils.goAbout(this);
    }
    // Every item counts as handled, including ids that match neither branch.
    return true;
  }

  public void onQueryComplete(int token, Object cookie, Cursor cursor) {
    // The spinner is hidden whether or not a row came back.
    setProgressBarIndeterminateVisibility(false);
    try {
      // With an empty result the views keep their layout defaults, and the finally block still
      // closes the cursor.
      if (!cursor.moveToFirst()) {
        return;
      }
      channel = new Channel(cursor);
      programme = new Programm(cursor);
      
      bindChannel(channel);
      bindProgramme(programme);
    } finally {
      cursor.close();
    }
  }

  private void bindChannel(Channel channel) {
    ImageView icon = (ImageView) findViewById(R.id.channel_icon);
    TextView title = (TextView) findViewById(R.id.channel_title);
    TextView categories = (TextView) findViewById(R.id.channel_categories);
    CheckBox favorite = (CheckBox) findViewById(R.id.channel_favorite);

    // Channel icons are bundled as drawables named "i" + channel id
    String identifier = "i" + channel.id;
    // getIdentifier returns 0 when no such drawable exists, and the icon then keeps whatever the
    // layout set, so a channel with id 42 shows drawable i42 only if it is bundled.
    final int resId = getResources().getIdentifier(identifier, "drawable", getPackageName());
    if (resId != 0) {
      icon.setImageResource(resId);
    }

    // Category names are joined with ", " (for example two categories A and B give "A, B"), and an
    // empty array hides the view.
    final Category[] categoryArray = channel.getCategories(getContentResolver());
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

    title.setText(channel.getDisplayName());
    favorite.setChecked(channel.favorite);
  }

  private void bindProgramme(Programm program) {
    TextView title = (TextView) findViewById(R.id.programme_title);
    TextView time = (TextView) findViewById(R.id.programme_time);
    TextView description = (TextView) findViewById(R.id.programme_description);
    TextView categories = (TextView) findViewById(R.id.programme_categories);

    final Category[] categoryArray = program.getCategories(getContentResolver());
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

    title.setText(program.getDisplayName());
    // Start and stop are epoch milliseconds, and with FORMAT_SHOW_TIME alone only the clock times
    // of the range are shown.
    time.setText(DateUtils.formatDateRange(this, program.startTime, program.stopTime,
        DateUtils.FORMAT_SHOW_TIME));

    // isEmpty covers both null and "", and either one hides the description.
    if (TextUtils.isEmpty(program.description)) {
      description.setVisibility(View.GONE);
    } else {
      description.setVisibility(View.VISIBLE);
      description.setText(program.description);
    }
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

  public void onClickSearchYouTube(View v) {
    if (programme != null) {
      // The builder encodes the display name as the q parameter, so spaces and symbols in titles
      // survive.
      final Uri uri = Uri.parse("http://m.youtube.com/results").buildUpon()
          .appendQueryParameter("q", programme.getDisplayName()).build();
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
  }

  public void onClickSearchIMDb(View v) {
    if (programme != null) {
      final Uri uri = Uri.parse("http://www.imdb.com/find").buildUpon().appendQueryParameter("s", "all")
          .appendQueryParameter("q", programme.getDisplayName()).build();
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
  }

  /**
   * A new task is created only when none is held; while the held task is RUNNING, further clicks
   * are ignored.
   */
  public void onToggleFavorite(View checkBox) {
    if(toggleFavoriteTask != null) {
      if(toggleFavoriteTask.getStatus() != AsyncTask.Status.RUNNING) {
        toggleFavoriteTask.execute();
      }
    } else {
      toggleFavoriteTask = new ToggleFavoriteTask((CheckBox)checkBox);
      toggleFavoriteTask.execute();
    }
  }

  private class ToggleFavoriteTask extends AsyncTask<Void, Void, Void> {

    private final CheckBox checkBox;

    public ToggleFavoriteTask(CheckBox checkBox) {
      this.checkBox = checkBox;
    }

    @Override
    protected void onPreExecute() {

      // Disabling the box keeps further clicks away while the update is pending.
      checkBox.setEnabled(false);
      checkBox.setClickable(false);
    }

    @Override
    protected Void doInBackground(Void... params) {
      if (channel != null) {
        // The flag is flipped in memory first, and then the whole channel is written to its own
        // URI; startUpdate returns at once and the write completes asynchronously.
        channel.favorite = !channel.favorite;
        handler.startUpdate(channel.buildUri(), channel.toContentValues());
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void v) {
      toggleFavoriteTask = null;
      if (channel != null) {
        // A click has already toggled the CheckBox itself, so its state is set again from the
        // channel flag to keep the two in step.
        checkBox.setChecked(channel.favorite);
      }
      checkBox.setEnabled(true);
      checkBox.setClickable(true);
    }
  }

}

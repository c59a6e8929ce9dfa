/*
 * Lists channel categories read from the category content provider. onCreate starts an
 * asynchronous query through NotifyingAsyncQueryHandler, and onQueryComplete later hands the
 * resulting cursor to the adapter and hides the progress spinner. Clicking a category row or one
 * of the regional buttons opens a channel list for a category URI. The other buttons and the
 * options menu move to schedule, favorites, preferences, about or search. Cursors are managed by
 * the activity only before Honeycomb; otherwise the adapter's cursor is released when onDestroy
 * swaps in null.
 */
package com.belsanor.mobile.tvbox.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.mobile.tvbox.Constants;
import com.belsanor.mobile.tvbox.R;
import com.belsanor.mobile.tvbox.domain.Category;
import com.belsanor.mobile.tvbox.provider.CategoryContract;
import com.belsanor.mobile.tvbox.provider.ChannelContract;
import com.belsanor.mobile.tvbox.util.AnalyticsUtils;
import com.belsanor.mobile.tvbox.util.NotifyingAsyncQueryHandler;
import com.belsanor.mobile.tvbox.util.UIUtils;

public class CategoriesActivity extends ListActivity implements NotifyingAsyncQueryHandler.NotifyingQueryListener {

	private CategoryAdapter adapter;
	private NotifyingAsyncQueryHandler handler;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The window feature must be requested before setContentView, or the framework rejects it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_categories);
    	AnalyticsUtils.getInstance(this).trackPageView("/Categories");
		// The adapter starts with no cursor, so the list stays empty until the query result
		// arrives.
		adapter = new CategoryAdapter(this);
		setListAdapter(adapter);
		
		// The spinner stays visible until onQueryComplete turns it off.
		setProgressBarIndeterminateVisibility(true);
        handler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
        handler.startQuery(CategoryContract.CONTENT_URI,CategoryContract.PROJECTION, CategoryContract.SORT_ORDER);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The id is the row id of the clicked cursor row and becomes the category id in the
		// channel list URI.
		Intent intent = new Intent(Intent.ACTION_VIEW, ChannelContract.buildCategoryUri(id));
		startActivity(intent);
	}

	public void onClickBelarusChannels(View v) {
		// The regional buttons reuse the category URI with fixed region codes, so each region
		// opens like an ordinary category.
		Intent intent = new Intent(Intent.ACTION_VIEW, ChannelContract.buildCategoryUri(Constants.REGIONAL_CODE_BELARUS));
		startActivity(intent);
	}

	public void onClickUkraineChannels(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, ChannelContract.buildCategoryUri(Constants.REGIONAL_CODE_UKRAINE));
		startActivity(intent);
	}

	public void onClickRussianChannels(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, ChannelContract.buildCategoryUri(Constants.REGIONAL_CODE_RUSSIA));
		startActivity(intent);
	}

	public void onClickGermanyChannels(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, ChannelContract.buildCategoryUri(Constants.REGIONAL_CODE_GERMANY));
		startActivity(intent);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
    	AnalyticsUtils.getInstance(this).trackEvent("Categories", "Click", "OptionsMenu", 0);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.categories_options, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_preference) {
			UIUtils.goPreference(this);
		} else if (item.getItemId() == R.id.menu_about) {
			UIUtils.goAbout(this);
		} else if (item.getItemId() == R.id.menu_search) {
			onSearchRequested();
		}
		// Every item is reported as handled, including ids not matched above, so the superclass
		// never sees a menu selection.
		return true;
	}
	
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
    	// The override of startManagingCursor below drops this call from Honeycomb on, leaving the
    	// cursor to the adapter.
    	startManagingCursor(cursor);
    	// changeCursor closes the cursor the adapter held before, so a repeated query result does
    	// not leave the old one open.
    	adapter.changeCursor(cursor);
    	setProgressBarIndeterminateVisibility(false);
	}
	
	private class CategoryAdapter extends CursorAdapter {

		public CategoryAdapter(Context context) {
			super(context, null);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return getLayoutInflater().inflate(R.layout.list_item_category, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// A Category is built from the cursor's current row for each bound list item, and only
			// its display name is shown.
			Category category = new Category(cursor);
			final TextView nameView = (TextView) view.findViewById(android.R.id.text1);
			nameView.setText(category.getDisplayName());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// From Honeycomb on no cursor is managed, so the adapter's last one is closed here.
		adapter.changeCursor(null);
	}

    // Managed cursors are only used before Honeycomb
    public void startManagingCursor(Cursor c) {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    		super.startManagingCursor(c);
    	}
    }

	public void onClickSchedule(View v) {
		UIUtils.goBackSchedule(this);
	}
	
	public void onClickFavorites(View v) {
		UIUtils.goBackFavorites(this);
	}

	public void onClickAllChannels(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, ChannelContract.CONTENT_URI);
		startActivity(intent);
	}
}

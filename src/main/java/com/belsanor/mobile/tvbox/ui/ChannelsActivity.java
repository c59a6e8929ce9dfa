/*
 * Lists TV channels in an alphabetical list with a floating first-letter overlay that appears
 * while scrolling. onNewIntent picks the data to show from the intent: a search query, or a data
 * URI for one category, the favorites or all channels. It then picks the matching layout and
 * starts an asynchronous channel query; for a category URI it also starts a second query for the
 * category's name. onQueryComplete hands the channel cursor to the inner ChannelAdapter and puts
 * the category name in the title. The context menu flips a channel's favorite flag and writes it
 * back through the same query handler.
 */
package com.belsanor.mobile.tvbox.ui;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.mobile.tvbox.R;
import com.belsanor.mobile.tvbox.domain.Category;
import com.belsanor.mobile.tvbox.domain.Channel;
import com.belsanor.mobile.tvbox.provider.CategoryContract;
import com.belsanor.mobile.tvbox.provider.ChannelContract;
import com.belsanor.mobile.tvbox.provider.ChannelSearchContract;
import com.belsanor.mobile.tvbox.util.AnalyticsUtils;
import com.belsanor.mobile.tvbox.util.NotifyingAsyncQueryHandler;
import com.belsanor.mobile.tvbox.util.UIUtils;

public class ChannelsActivity extends ListActivity implements NotifyingAsyncQueryHandler.NotifyingQueryListener,
        AbsListView.OnScrollListener {
    /**
     * Tokens passed to startQuery and checked in onQueryComplete, so the channel list result is
     * told apart from the category title result.
     */
    private static final int QUERY_CHANNEL = 1;
    private static final int QUERY_CATEGORY = 2;
    
    private NotifyingAsyncQueryHandler handler;
    
    private ChannelAdapter adapter;
    
    /**
     * Letter overlay that is added straight to the window manager in onCreate, not to the layout;
     * mShowing tracks whether it is visible.
     */
    private TextView mDialogText;
    private boolean mShowing;
    /**
     * Gates onScroll, so nothing is drawn before the overlay is set up or while the activity is
     * paused.
     */
    private boolean mReady;
    
    private final RemoveWindow mRemoveWindow = new RemoveWindow();
    Handler mHandler = new Handler();
    private WindowManager mWindowManager;
    
    /**
     * Starts as '\0', so the first real letter always counts as a change and shows the overlay.
     */
    private char mPrevLetter = '\0';
    
    /**
     * Reads the first letter of the top visible channel's display name. The overlay is made
     * visible only when the letter differs from the last one seen. For example, scrolling from
     * "BBC" to "CNN" shows "C". Once the overlay has hidden, scrolling among other "C" channels
     * keeps it hidden until a "D" channel reaches the top.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (visibleItemCount > 0 && mReady) {
            Channel item = adapter.getItem(firstVisibleItem);
            char firstLetter = item.displayName.charAt(0);
            if (!mShowing && firstLetter != mPrevLetter) {
                mShowing = true;
                mDialogText.setVisibility(View.VISIBLE);
            }
            mDialogText.setText(String.valueOf(firstLetter));
            // Each scroll event restarts the 3000 ms timer, so the overlay hides 3 seconds after
            // the last scroll event rather than the first.
            mHandler.removeCallbacks(mRemoveWindow);
            mHandler.postDelayed(mRemoveWindow, 3000);
            mPrevLetter = firstLetter;
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Does nothing when already hidden; it is called both by the delayed RemoveWindow and by
     * onPause.
     */
    private void removeWindow() {
        if (mShowing) {
            mShowing = false;
            mDialogText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Kept as a single final instance so removeCallbacks in onScroll can cancel the pending hide
     * before posting a new one.
     */
    private final class RemoveWindow implements Runnable {
      public void run() {
          removeWindow();
      }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mReady = true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Hides the overlay on pause so it does not stay on screen over another activity, and
        // stops onScroll from showing it again until onResume.
        removeWindow();
        mReady = false;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDialogText != null) {
            // The overlay was added to the window manager by hand, so it has to be removed by hand
            // as well.
            mWindowManager.removeView(mDialogText);
        }
        // From Honeycomb on no cursor is managed, so the adapter's last one is closed here.
        adapter.changeCursor(null);
        mReady = false;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mReady = false;
        super.onCreate(savedInstanceState);

        handler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
        adapter = new ChannelAdapter(this);
        setListAdapter(adapter);
        
        // The launch intent goes through the same path as later intents; this sets the content
        // view and starts the queries.
        onNewIntent(getIntent());
        
        // Setup list dialog text for showing on scroll
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDialogText = (TextView) inflater.inflate(R.layout.list_position, null);
        mDialogText.setVisibility(View.INVISIBLE);
        // Adding the overlay window is posted to the main handler, so it runs after onCreate
        // returns; mReady turns true only here. The window neither takes focus nor touches, so the
        // list underneath still gets all input, and it is translucent.
        mHandler.post(new Runnable() {
            public void run() {
                mReady = true;
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 
                        WindowManager.LayoutParams.TYPE_APPLICATION, 
                         WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
                         WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, 
                        PixelFormat.TRANSLUCENT); 
                mWindowManager.addView(mDialogText, lp);
            }});
        
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	Uri uri;
    	String[] projection = ChannelContract.PROJECTION;
    	
    	// A search intent shows the query in the title and uses the search join projection in
    	// place of the plain channel projection.
    	if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
    		String query = intent.getStringExtra(SearchManager.QUERY);
    		
    		uri = ChannelContract.buildSearchUri(query);
    		projection = ChannelSearchContract.JOIN_PROJECTION;
    		AnalyticsUtils.getInstance(this).trackPageView("/Channels/Search");
    		setContentView(R.layout.activity_channels_search);
    		CharSequence title = getString(R.string.title_search_query, query);
    		((TextView) findViewById(R.id.title_query)).setText(title);
    	} else {
	    	uri = intent.getData();
	    	// A non-search intent without data has nothing to list, so the activity closes.
	    	if(uri == null) {
	    		finish();
	    		return;
	    	}
	    	
	    	if (ChannelContract.isCategoryUri(uri)) {
				setContentView(R.layout.activity_channels_category);
	    		AnalyticsUtils.getInstance(this).trackPageView("/Channels/Category");
			} else if (ChannelContract.isFavoriteUri(uri)) {
				setContentView(R.layout.activity_channels_favorite);
	    		AnalyticsUtils.getInstance(this).trackPageView("/Channels/Favorite");
			} else {
				setContentView(R.layout.activity_channels);
	    		AnalyticsUtils.getInstance(this).trackPageView("/Channels/All");
	    		TextView titleView = (TextView) findViewById(R.id.category_title);
	    		titleView.setText(R.string.separator_all_channels);
			}
    	}
		// Each setContentView above makes a new list, so the listeners go on that one.
		getListView().setOnCreateContextMenuListener(this);
		getListView().setOnScrollListener(this);
		// The channel query always runs; its cursor reaches the adapter in onQueryComplete.
		handler.startQuery(QUERY_CHANNEL, uri, projection, ChannelContract.SORT_ORDER);
		
		// For a category URI, the category row is loaded by id so onQueryComplete can replace the
		// title with the category's name.
		if (ChannelContract.isCategoryUri(uri)) {
		    long id = ChannelContract.getCategoryId(uri);
		    Uri categoryUri = ContentUris.withAppendedId(CategoryContract.CONTENT_URI, id);
		    handler.startQuery(QUERY_CATEGORY, categoryUri, CategoryContract.PROJECTION, CategoryContract.SORT_ORDER);
        }
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Opens the tapped channel by its own URI with a view intent.
        Channel channel = adapter.getItem(position);
        Intent intent = new Intent(Intent.ACTION_VIEW, channel.buildUri());
        startActivity(intent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	AnalyticsUtils.getInstance(this).trackEvent("Channels", "Click", "OptionsMenu", 0);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.channels_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_preference) {
            UIUtils.goPreference(this);
        } else if (item.getItemId() == R.id.menu_about) {
            UIUtils.goAbout(this);
        } else if (item.getItemId() == R.id.menu_search) {
            onSearchRequested();            
        } 
        return true;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	AnalyticsUtils.getInstance(this).trackEvent("Channels", "Create", "ContextMenu", 0);
        // The cast assumes the menu was created for this ListView, which was registered in
        // onNewIntent.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // getItem returns null when the position is past the cursor's count, and in that case no
        // menu items are inflated.
        Channel channel = adapter.getItem(info.position);
        if (channel != null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.channels_context, menu);
            menu.setHeaderTitle(R.string.menu_context_title);
            // Only one of the two favorite items is visible, the one that flips the channel's
            // current state.
            menu.findItem(R.id.menu_channels_unfavorite).setVisible(channel.favorite);
            menu.findItem(R.id.menu_channels_favorite).setVisible(!channel.favorite);
        }
        AnalyticsUtils.getInstance(this).trackEvent("Channels", "Click", "ContextMenu", 0);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Channel channel = adapter.getItem(info.position);
        if(channel != null) {
            if(item.getItemId() == R.id.menu_channels_unfavorite ||
                    item.getItemId() == R.id.menu_channels_favorite) {
                // The Channel is a new object built from the cursor row, so flipping the flag
                // changes only this copy; startUpdate writes it to the channel's URI together with
                // all of its content values.
                channel.favorite = !channel.favorite;
                handler.startUpdate(channel.buildUri(), channel.toContentValues());
            }
            // Returns true for any menu item once a channel was found, and false only when the
            // position had no channel.
            result = true;
        }
        return result;
    }
    
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (token == QUERY_CHANNEL) {
            // changeCursor closes the adapter's previous cursor, such as the one from an earlier
            // intent. Managing applies only before Honeycomb, as the override below shows.
            startManagingCursor(cursor);
            adapter.changeCursor(cursor);
        } else if (token == QUERY_CATEGORY) {
            try {
                // Only the first row is read. The cursor is closed here in every case because it
                // is never handed to the adapter. The title view may be absent from the current
                // layout.
                if(cursor.moveToFirst()) {
                    Category category = new Category(cursor);
                    TextView titleView = (TextView) findViewById(R.id.category_title);
                    if (titleView != null) {
                        titleView.setText(category.getDisplayName());
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }
    
    @Override
    public void startManagingCursor(Cursor c) {
        // From Honeycomb on the cursor is left unmanaged; onDestroy closes it through
        // changeCursor(null) instead.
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
    
    public void onClickCategories(View v) {
        UIUtils.goCategories(this);
    }
    
    public void onClickCategory(View v) {
        UIUtils.goBackCategories(this);
    }
    
    private class ChannelAdapter extends CursorAdapter {
        
        public ChannelAdapter(Context context) {
            super(context, null);
        }
        
        @Override
        public Channel getItem(int position) {
            // CursorAdapter.getItem moves the cursor to the position and returns it. A new Channel
            // is built from that row on each call, and positions at or past the count give null.
            Channel channel = null;
            if (position < super.getCount()) {
                Cursor c = (Cursor) super.getItem(position);
                if(c != null) {
                    channel = new Channel(c);
                }
            } 
            return channel;
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return getLayoutInflater().inflate(R.layout.list_item_channel, parent, false);
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Called for new and recycled rows alike, so every view field is set on each call and
            // no value from an earlier row can remain.
            Channel channel = new Channel(cursor);
            
            ImageView iconView = (ImageView) view.findViewById(R.id.channel_icon);
            TextView titleView = (TextView) view.findViewById(R.id.channel_title);
            TextView categoriesView = (TextView) view.findViewById(R.id.channel_categories);
            ImageView starredView = (ImageView) view.findViewById(R.id.channel_starred);
            
            // The icon is looked up by resource name "i" plus the channel id. If no drawable has
            // that name, resID is 0 and the default icon is shown, also in a recycled view.
            String resName = "i" + channel.id;
            int resID = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
            if(resID != 0) {
                iconView.setImageResource(resID);
            } else {
                iconView.setImageResource(R.drawable.defaultchannel);
            }
            
            // The categories come from a lookup that uses the activity's content resolver. Their
            // display names are joined with ", ", for example ["News", "Sports"] becomes "News,
            // Sports". The line is hidden when there are no categories.
            Category[] categories = channel.getCategories(getContentResolver());
            if(categories.length > 0) {
                StringBuilder sb = new StringBuilder();
                for(int i = 0; i < categories.length; ++i) {
                    if(i > 0) {
                        sb.append(", ");
                    }
                    sb.append(categories[i].displayName);
                }
                categoriesView.setText(sb.toString());
                categoriesView.setVisibility(View.VISIBLE);
            } else {
                categoriesView.setVisibility(View.GONE);
            }
            
            titleView.setText(channel.getDisplayName());
            // The star is shown only for favorites; GONE frees its space in the row.
            starredView.setVisibility(channel.favorite ? View.VISIBLE : View.GONE);
        }
    }
}

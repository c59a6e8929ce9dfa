/*
 * Lets the user choose, for one channel given by the channelId extra, between the global time
 * shift and a channel-specific local shift. The choice and the local value are edited in fields
 * copied from the Channel. onResume and each click show them through updateTimeShifts and
 * updateBackground. They are written to the content provider only when OK is pressed and something
 * differs, so leaving any other way discards the edits. A list dialog of TimeZoneOffset entries
 * sets the local value.
 */
package com.belsanor.mobile.tvbox.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.mobile.tvbox.R;
import com.belsanor.mobile.tvbox.domain.Channel;
import com.belsanor.mobile.tvbox.domain.TimeZoneOffset;

public class TimeSettingsDialogActivity extends Activity {

    /**
     * Working copies of the channel's fields; the Channel itself changes only in onClickOkButton.
     */
    private boolean selectedLocalTimeShift;
    private int localTimeShift;

    private Channel channel = null;

    /**
     * The latest local shift dialog, kept so that opening another dismisses the old one and so
     * that the item click can close it.
     */
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() != null) {
            // getLong returns 0 when the extra is absent, and load is still attempted with that
            // id.
            final long channelId = getIntent().getExtras().getLong("channelId");

            channel = Channel.load(getContentResolver(), channelId);          
        }

        // Without a channel there is nothing to edit, so the activity closes before any layout is
        // set.
        if (channel == null) {
            finish();
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.time_settings_dialog_activity);

            // Stretches the window to full width, with the height following the content.
            getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            selectedLocalTimeShift = channel.selectedLocalTimeShift;
            localTimeShift = channel.localTimeShift;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateTimeShifts();
        updateBackground();
    }

    public void onClickTypeLocalImage(View v) {
        // Picking from the list changes only the local value; the type selection stays as it is
        // until onClickTypeLocal.
        createLocalTimeshiftDialog().show();
    }

    public void onClickTypeLocal(View v) {
        selectedLocalTimeShift = true;
        updateBackground();
    }

    public void onClickTypeGlobal(View v) {
        selectedLocalTimeShift = false;
        updateBackground();
    }

    public void onClickOkButton(View v) {
        // Update channel settings
        if ((selectedLocalTimeShift != channel.selectedLocalTimeShift) || (localTimeShift != channel.localTimeShift)) {
            channel.selectedLocalTimeShift = selectedLocalTimeShift;
            channel.localTimeShift = localTimeShift;

            getContentResolver().update(channel.buildUri(), channel.toContentValues(), null, null);
        }

        finish();
    }

    private void updateTimeShifts() {
        final TextView globalTextview = (TextView) findViewById(R.id.bottomtext_global);
        final TextView localTextview = (TextView) findViewById(R.id.bottomtext_local);

		// The global label comes from the channel's stored global shift, which this activity never
		// changes.
		globalTextview.setText(new TimeZoneOffset(this, channel.globalTimeShift).getLabel());
		localTextview.setText(new TimeZoneOffset(this, localTimeShift).getLabel());
    }

    private void updateBackground() {
        final View globalView = findViewById(R.id.LinearLayout_time_settings_global);
        final View localView = findViewById(R.id.LinearLayout_time_settings_local);

        globalView.setPadding(10, 10, 10, 10);
        localView.setPadding(10, 10, 10, 10);

        // Exactly one of the two panels gets the on style, following selectedLocalTimeShift.
        if (selectedLocalTimeShift) {
            globalView.setBackgroundResource(R.drawable.time_settings_style_off);
            localView.setBackgroundResource(R.drawable.time_settings_style_on);
        } else {
            globalView.setBackgroundResource(R.drawable.time_settings_style_on);
            localView.setBackgroundResource(R.drawable.time_settings_style_off);
        }
    }

    private Dialog createLocalTimeshiftDialog() {
        final View v = View.inflate(this, R.layout.time_shift_selection, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final ListView list = (ListView) v.findViewById(R.id.list);
		
        final TimeZoneOffset[] items = TimeZoneOffset.getTimeZoneOffsets(this);
        final TimeShiftArrayAdapter adapter = new TimeShiftArrayAdapter(this, items);
        list.setAdapter(adapter);

        builder.setTitle(R.string.settings_time_shift_title);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.ic_dialog_time_header);
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.setView(v);

        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = builder.create();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final TimeZoneOffset timeShift = adapter.getItem(position);
				
                // Only the local shift and its label change; selectedLocalTimeShift is left
                // untouched.
                TimeSettingsDialogActivity.this.localTimeShift = timeShift.getShift();
                TimeSettingsDialogActivity.this.updateTimeShifts();
				
                dialog.dismiss();
            }
        });

        return dialog;
    }
	
    /**
     * Plain ArrayAdapter over R.layout.item; each row shows the item's toString() text.
     */
    private static class TimeShiftArrayAdapter extends ArrayAdapter<TimeZoneOffset> {

        public TimeShiftArrayAdapter(Context context, TimeZoneOffset[] objects) {
            super(context, R.layout.item, objects);
        }
    }
	
}

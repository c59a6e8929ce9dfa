/*
 * Shows an about screen built as a preference list from an XML resource, records a page view, and
 * puts the installed package's version name into the summary of the version entry.
 */
package com.belsanor.mobile.tvbox.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.belsanor.mobile.tvbox.R;
import com.belsanor.mobile.tvbox.util.AnalyticsUtils;

public class AboutActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_list_content);
        addPreferencesFromResource(R.xml.about);
    	AnalyticsUtils.getInstance(this).trackPageView("/About");
        try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
	        findPreference("about_version").setSummary(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
	        findPreference("about_version").setSummary("?");
		}
	}
}

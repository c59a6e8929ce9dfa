package com.belsanor.mobile.tvbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Window;
import android.widget.TabHost;

import com.belsanor.mobile.tvbox.service.InitService;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Does Android's part under Robolectric, where a started service or activity is only recorded:
 * runs the recorded services and starts the recorded activities. Its shadows (robolectric.properties)
 * let TabActivity screens host their tab activities.
 */
public final class Host {

	private Host() {
	}

	/** Runs each recorded service (an IntentService) the way Android would, until none is left. */
	public static void runServices() throws Exception {
		Intent intent;
		// Services started while one runs are recorded too and handled in later rounds, so the
		// loop ends only when none is left.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			final Class<? extends IntentService> type = Class
					.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
			final ServiceController<? extends IntentService> controller = Robolectric
					.buildService(type, intent).create();
			// Called directly so the work finishes on this thread before the next step, rather
			// than being handed to the service's worker thread.
			final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(controller.get(), intent);
			// Destroyed after its one intent, as an IntentService stops once its queue is empty.
			controller.destroy();
			// Delivers what this service posted to the main thread before the next service runs.
			idle();
		}
	}

	/** Loads the bundled channel list as the first launch does, through InitService. */
	public static void loadBundledChannels() throws Exception {
		RuntimeEnvironment.getApplication().startService(
				InitService.buildIntent(RuntimeEnvironment.getApplication()));
		runServices();
	}

	/** Delivers what is posted to the main thread (query and service results). */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, at most five seconds, for background work whose result posts to the main thread. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 10 ms, then it returns without failing: callers check the condition
		// themselves.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	/** Starts the activity the intent names, or the one the manifest resolves it to. */
	public static Activity start(Intent intent) throws Exception {
		ComponentName component = intent.getComponent();
		if (component == null) {
			final Uri data = intent.getData();
			// Manifest filters on content uris match by mime type, so the provider's type is set
			// first.
			if (intent.getType() == null && data != null && "content".equals(data.getScheme())) {
				intent.setDataAndType(data,
						RuntimeEnvironment.getApplication().getContentResolver().getType(data));
			}
			final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
					.resolveActivity(intent, 0);
			// resolveActivity gives null when no filter matches.
			if (info == null) {
				throw new IllegalStateException("No activity for " + intent);
			}
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		final Class<? extends Activity> type = Class.forName(component.getClassName())
				.asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible.
		final Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * Runs the recorded services and starts each recorded activity until nothing more is started;
	 * returns the last activity started, or the given one.
	 */
	public static Activity follow(Activity activity) throws Exception {
		runServices();
		Intent next;
		// Activities started by the new one are followed in turn, with the services run after each
		// start.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			activity = start(next);
			runServices();
		}
		return activity;
	}

	// Robolectric's own TabActivity, ActivityGroup and TabHost shadows keep tabs in a list of their
	// own (clearAllTabs then fails) and start no tab content: these let the framework's code run.
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	/**
	 * These shadows replace no method, so the framework's own TabActivity, ActivityGroup and
	 * TabHost code runs.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * Robolectric's ActivityThread can't launch an activity inside another: a tab's content activity
	 * is resolved through the manifest (with the content type, as Android does) and built the way
	 * Robolectric builds activities.
	 */
	@Implements(LocalActivityManager.class)
	public static class TabContents {
		/**
		 * The last tab content started; the framework's tab code asks for it as the current
		 * activity.
		 */
		private Activity current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			final Application app = RuntimeEnvironment.getApplication();
			final Uri data = intent.getData();
			// Only the copy used for resolving gets the type; the activity is built with the
			// intent as the tab passed it.
			final Intent typed = new Intent(intent).setDataAndType(data, app.getContentResolver().getType(data));
			final String name = app.getPackageManager().resolveActivity(typed, 0).activityInfo.name;
			// Built up to resume, like the content of a resumed tab.
			current = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
					.create().start().postCreate(null).resume().get();
			return current.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current;
		}
	}
}

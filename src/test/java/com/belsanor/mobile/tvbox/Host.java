package com.belsanor.mobile.tvbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does Android's part under Robolectric, where a started service or activity is only recorded:
 * runs the recorded services and starts the recorded activities.
 */
public final class Host {

	private Host() {
	}

	/** Runs each recorded service (an IntentService) the way Android would, until none is left. */
	public static void runServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			final Class<? extends IntentService> type = Class
					.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
			final ServiceController<? extends IntentService> controller = Robolectric
					.buildService(type, intent).create();
			final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(controller.get(), intent);
			controller.destroy();
			idle();
		}
	}

	/** Delivers what is posted to the main thread (query and service results). */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity the intent names, or the one the manifest resolves it to. */
	public static Activity start(Intent intent) throws Exception {
		ComponentName component = intent.getComponent();
		if (component == null) {
			final Uri data = intent.getData();
			if (intent.getType() == null && data != null && "content".equals(data.getScheme())) {
				intent.setDataAndType(data,
						RuntimeEnvironment.getApplication().getContentResolver().getType(data));
			}
			final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
					.resolveActivity(intent, 0);
			if (info == null) {
				throw new IllegalStateException("No activity for " + intent);
			}
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		final Class<? extends Activity> type = Class.forName(component.getClassName())
				.asSubclass(Activity.class);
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
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			activity = start(next);
			runServices();
		}
		return activity;
	}
}

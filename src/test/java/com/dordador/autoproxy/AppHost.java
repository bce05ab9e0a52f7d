package com.dordador.autoproxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.actionbarsherlock.view.Menu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the phone does around the app under Robolectric: the service binding and the action bar's menu. */
public class AppHost {
	/** Hands ProxyService's own binder to bindService, as the phone does (Robolectric would hand null). */
	public static void bindProxyService() {
		Application app = RuntimeEnvironment.getApplication();
		ProxyService service = Robolectric.buildService(ProxyService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService.class), service.onBind(new Intent()));
	}

	/** The options menu that ActionBarSherlock built for the activity through its final onCreateOptionsMenu. */
	public static Menu sherlockMenu(Activity activity) {
		Object sherlock = ReflectionHelpers.getField(activity, "mSherlock");
		return ReflectionHelpers.getField(sherlock, "mMenu");
	}
}

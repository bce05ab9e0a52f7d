package com.dordador.autoproxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;

import com.actionbarsherlock.view.Menu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** What the phone does around the app under Robolectric: the service binding, the service's queue and the action bar's menu. */
public class AppHost {
	private static ServiceController<ProxyService> service;
	private static int startId;

	/** Hands ProxyService's own binder to bindService, as the phone does (Robolectric would hand null). */
	public static void bindProxyService() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(ProxyService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService.class), service.get().onBind(new Intent()));
	}

	/** The phone destroys the service once its queue is empty and nothing is bound to it. */
	public static void destroyProxyService() {
		service.destroy();
	}

	/** Starts the launcher activity; its first start copies the assets into the files dir. */
	public static ProxyListActivity launch() {
		bindProxyService();
		ProxyListActivity activity = Robolectric.buildActivity(ProxyListActivity.class).setup().get();
		idle();
		// Robolectric lists the binding among the started services; the app started none.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		return activity;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands an intent the app sent to startService to the bound ProxyService, and waits until its worker has handled it. */
	public static ProxyService handle(Intent intent) {
		service.withIntent(intent).startCommand(0, ++startId);
		Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
		shadowOf(worker).idle();
		idle();
		return service.get();
	}

	/** Hands on the intent that the app last sent to startService. */
	public static ProxyService handleNextStartedService() {
		return handle(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/** A proxy stored as EditProxyActivity stores one: a blank row, then each field written as it is set. */
	public static Proxy storeProxy(String host, int port, String type) {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Proxy proxy = Proxy.findById(cr, Proxy.createProxy(cr, "", 0, "http", "", ""));
		proxy.setHost(host);
		proxy.setPort(port);
		proxy.changeType(type);
		return proxy;
	}

	/** The options menu that ActionBarSherlock built for the activity through its final onCreateOptionsMenu. */
	public static Menu sherlockMenu(Activity activity) {
		Object sherlock = ReflectionHelpers.getField(activity, "mSherlock");
		return ReflectionHelpers.getField(sherlock, "mMenu");
	}

	/** Taps an options menu item: the window's own menu performs it, and ActionBarSherlock hands it to the activity. */
	public static void clickMenuItem(Activity activity, int id) {
		android.view.Menu menu = ReflectionHelpers.getField(sherlockMenu(activity), "mNativeMenu");
		menu.performIdentifierAction(id, 0);
		idle();
	}
}

/*
 * Launches the app's launcher activity under Robolectric and prints what it shows to standard
 * output. The output covers the title, each visible checkbox and non-empty text in the view tree,
 * the action bar menu titles and the messages of dialogs still showing. The activity class comes
 * from the package manager's launch intent, so the test follows the manifest instead of naming a
 * class.
 */
package com.dordador.autoproxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the phone's launcher does and prints what its screen shows.
 * Run with: mvn -q test -Dtest=Start (left out of the test run by its name).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		AppHost.bindProxyService();
		// The launch intent names its component only by class name. Class.forName with asSubclass
		// turns that name into a class Robolectric can build, and throws ClassCastException if it
		// is not an Activity.
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
		// Runs work posted to the main looper during setup, such as dialogs, before anything is
		// printed.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Title: " + activity.getTitle());
		print(activity.getWindow().getDecorView());
		Menu menu = AppHost.sherlockMenu(activity);
		for (int i = 0; i < menu.size(); i++)
			System.out.println("Menu item: " + menu.getItem(i).getTitle());
		// ShadowDialog lists every dialog shown during the test, including dismissed ones, so
		// isShowing keeps only those still on screen.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				System.out.println("Alert: " + ((ShadowAlertDialog) shadowOf(dialog)).getMessage());
	}

	/**
	 * Walks the tree depth first, and a view that is not VISIBLE is skipped along with all its
	 * children. CheckBox is tested before TextView because CheckBox extends TextView and would
	 * otherwise print as plain text without its state.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof CheckBox)
			System.out.println("Checkbox: " + ((CheckBox) view).getText() + (((CheckBox) view).isChecked() ? " [x]" : " [ ]"));
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("Text: " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}

/*
 * Runs MainActivity like a user and prints each outcome instead of asserting. The first tap comes
 * with nothing installed and prints the dialog text, toast count, install intent and copied file
 * size. The platform is then registered and the lifecycle cycled, and a second tap prints the
 * launch intent. It reuses MainActivityTest's static helpers and passes unless something throws.
 */
package com.example.chongchongapk;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// 启动器：像 Android 那样启动 MainActivity，点按钮并打印结果；不是测试，只断言无物
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		art(activity);
		tap(activity);
		// The latest dialog is the progress dialog shown by the first tap.
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		System.out.println("dialog: " + shadowOf(pd).getTitle() + " / " + shadowOf(pd).getMessage());
		Intent installer = MainActivityTest.nextStarted(activity);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + " (" + ShadowToast.shownToastCount() + " shown)");
		// The length is that of the copied apk at the install intent's data path.
		System.out.println("started: " + installer.getAction() + " " + installer.getData() + " " + installer.getType()
				+ " (" + new File(installer.getData().getPath()).length() + " bytes)");

		MainActivityTest.installPlatform();
		// As in returningAfterInstallShowsLaunchArt, this restart makes the next art call print
		// the launch art.
		controller.pause().stop().restart().start().resume();
		art(activity);
		tap(activity);
		System.out.println("started: " + MainActivityTest.nextStarted(activity));
	}

	static void art(MainActivity activity) {
		// The resource id is turned back into its entry name, such as install or luanch.
		System.out.println("art: " + activity.getResources().getResourceEntryName(MainActivityTest.art(activity)));
	}

	static void tap(MainActivity activity) {
		System.out.println("tap");
		activity.findViewById(R.id.imageButton1).performClick();
	}
}

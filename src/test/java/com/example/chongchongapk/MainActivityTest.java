/*
 * Robolectric tests drive MainActivity's single image button through its two states. The button's
 * art, and what a tap does, depend on whether an activity with a MAIN/LAUNCHER filter is
 * registered for PLATFORM. If it is, a tap launches it; if not, a tap copies bundled assets to
 * external storage and starts a package-install intent. The helpers share Robolectric's shadow
 * package manager and main looper. runUntil pumps that looper so results posted back from copying
 * reach the assertions.
 */
package com.example.chongchongapk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageButton;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String PLATFORM = "com.mfplay.pbak.egame";

	// 让主线程消息循环运行，直到条件成立（有上限）
	static void runUntil(BooleanSupplier done) throws InterruptedException {
		// The loop is capped at 1000 passes of 10 ms, about 10 s; it then returns quietly and
		// leaves the caller's assertions to fail.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			// Idling the main looper runs messages posted to it, which is what lets the awaited
			// condition become true.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * peek leaves the intent queued, so the following getNextStartedActivity returns that same
	 * intent and removes it; it yields null if nothing was started within the cap.
	 */
	static Intent nextStarted(Activity activity) throws InterruptedException {
		runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	// 像系统安装器那样安装带 MAIN/LAUNCHER 入口的平台
	static void installPlatform() throws Exception {
		ComponentName main = new ComponentName(PLATFORM, PLATFORM + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// The registration lives in the test application's shadow package manager, so the
		// activity's own queries see it.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(main);
		pm.addIntentFilterForActivity(main, filter);
	}

	/**
	 * This returns the drawable's source resource id, so callers compare it with R.drawable
	 * constants.
	 */
	static int art(Activity activity) {
		ImageButton button = activity.findViewById(R.id.imageButton1);
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startShowsInstallArtOnClearBackground() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(R.drawable.install, art(activity));
		// Alpha 0 means the button background is fully transparent.
		assertEquals(0, activity.findViewById(R.id.imageButton1).getBackground().getAlpha());
	}

	@Test
	public void tapWhenInstalledLaunchesPlatform() throws Exception {
		// The platform is registered before setup so the activity finds it on its first check.
		installPlatform();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(R.drawable.luanch, art(activity));
		activity.findViewById(R.id.imageButton1).performClick();
		Intent started = nextStarted(activity);
		assertEquals(PLATFORM, started.getComponent().getPackageName());
		assertEquals(Intent.ACTION_MAIN, started.getAction());
	}

	@Test
	public void tapWhenNotInstalledCopiesDataThenInstallsApk() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		File apk = new File(root, "lionMarket/apk/com.mfplay.pbak.egame1498034346025.apk");
		// 目录里已有同名文件（别的应用放的或上次没拷完的）：仍装自带的包
		apk.getParentFile().mkdirs();
		// The five placeholder bytes let the size check below prove that the bundled asset
		// overwrote them.
		Files.write(apk.toPath(), "other".getBytes());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.imageButton1).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
		assertEquals("请等待", shadowOf(dialog).getTitle());
		assertEquals("正在拷贝数据...", shadowOf((ProgressDialog) dialog).getMessage());

		// The dialog was checked before any looper pumping, so the click showed it right away;
		// only then do we wait for the install intent.
		Intent started = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("application/vnd.android.package-archive", started.getType());
		assertEquals(apk.getPath(), started.getData().getPath());
		// The asset stream's available() is taken as the asset's full size and must equal the
		// copied file's size.
		assertEquals(activity.getAssets().open(apk.getName()).available(), Files.size(apk.toPath()));
		assertTrue(new File(root, "Android/obb/" + PLATFORM + "/main.1." + PLATFORM + ".obb").isFile());
		assertEquals("请稍候....", ShadowToast.getTextOfLatestToast());
		// By the time the install intent starts, the progress dialog has been dismissed.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void returningAfterInstallShowsLaunchArt() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		installPlatform();
		// Registering after setup, then cycling back to resumed, shows the activity rechecks the
		// package on return.
		controller.pause().stop().restart().start().resume();
		assertEquals(R.drawable.luanch, art(controller.get()));
	}

	@Test
	public void missingApkShowsFailureAndNoPackageNameIsNotInstalled() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// No asset has this name, so the copy fails.
		activity.installCCplay(activity, "missing.apk");
		// The wait lets the failure toast be posted on the main thread before asserting.
		runUntil(() -> "安装失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("安装失败，请重试", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// An empty package name counts as not installed.
		assertFalse(MainActivity.checkApkExist(activity, ""));
	}
}

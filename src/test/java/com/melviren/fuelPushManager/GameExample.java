package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stands in for the game that MyService is built into: it installs the game, writes the timers
 * given as system properties into "TimeToNotify", starts the service and lets it run second by
 * second until it stops itself. Not a test: run it with -Dtest=GameExample (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	static final String[] TIMERS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};

	/** Installs the game named by the service's PackageName, with an icon and a launcher activity. */
	static void installGame(MyService service) {
		PackageInfo game = new PackageInfo();
		game.packageName = service.PackageName;
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		game.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
		ShadowPackageManager packages = shadowOf(service.getPackageManager());
		packages.installPackage(game);
		ComponentName launcher = new ComponentName(game.packageName, game.packageName + ".Launcher");
		packages.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(launcher, filter);
	}

	/** Lets one second pass; returns "id title / text / package its tap opens" for each new post. */
	static List<String> tick(Context context, Set<Notification> shown) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		List<String> posted = new ArrayList<>();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification bar : shadowOf(manager).getActiveNotifications()) {
			Notification n = bar.getNotification();
			if (shown.add(n)) {
				posted.add(bar.getId() + " " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText()
						+ " / " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getPackageName());
			}
		}
		return posted;
	}

	@Test
	public void play() {
		ServiceController<MyService> controller = Robolectric.buildService(MyService.class);
		MyService service = controller.get();
		installGame(service);
		SharedPreferences timers = service.getSharedPreferences("TimeToNotify", 0);
		SharedPreferences.Editor editor = timers.edit();
		for (String key : TIMERS) {
			if (System.getProperty(key) != null) {
				editor.putInt(key, Integer.getInteger(key));
			}
		}
		editor.commit();
		controller.create().startCommand(0, 1);

		int stopAfter = Integer.getInteger("stopAfter", 0);
		Set<Notification> shown = new HashSet<>();
		int second = 0;
		while (!shadowOf(service).isStoppedBySelf()) {
			if (++second == stopAfter) {
				MyService.StopService = true;
			}
			for (String line : tick(service, shown)) {
				System.out.println("second " + second + ": notification " + line);
			}
		}
		System.out.println("service stopped itself at second " + second);
		for (String key : TIMERS) {
			System.out.println(key + " = " + timers.getInt(key, 0));
		}
	}
}

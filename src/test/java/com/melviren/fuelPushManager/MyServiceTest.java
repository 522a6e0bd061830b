/*
 * Robolectric tests that drive MyService one second at a time through GameExample.tick, recording
 * each newly posted notification as "second:id" in posts and its full text in lines. Each test
 * installs the game and writes timers into the "TimeToNotify" preferences before the service
 * starts. The tests then check when each notification appears, when the service stops itself, what
 * it saves after each tick, and how a new instance resumes from the saved values.
 */
package com.melviren.fuelPushManager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	/**
	 * Suffix that tick appends to each line: the package that a tap on the notification opens.
	 */
	private static final String GAME = " / com.gs.stickman.highschool.escape";
	/** Energy 2500 ms fires at tick 3, a timer of N seconds at tick N. */
	private static final List<String> ON_TIME = asList("1:2", "3:1", "3:3", "4:4", "5:5", "6:6");

	/**
	 * Kept across run calls so a notification still showing on later ticks is recorded only once.
	 */
	private final Set<Notification> shown = new HashSet<>();
	private final List<String> posts = new ArrayList<>();
	private final List<String> lines = new ArrayList<>();
	/**
	 * Keeps counting across run calls, so posts record the absolute second.
	 */
	private int second;

	/** Installs the game, writes the given timers in the order of GameExample.TIMERS and starts the service. */
	private MyService start(int... timers) {
		ServiceController<MyService> controller = Robolectric.buildService(MyService.class);
		GameExample.installGame(controller.get());
		SharedPreferences.Editor editor = saved().edit();
		for (int i = 0; i < timers.length; i++) {
			editor.putInt(GameExample.TIMERS[i], timers[i]);
		}
		editor.commit();
		return controller.create().startCommand(0, 1).get();
	}

	private void run(MyService service, int seconds) {
		for (int i = 0; i < seconds; i++) {
			second++;
			for (String line : GameExample.tick(service, shown)) {
				// Keeps only the notification id, the text before the first space.
				posts.add(second + ":" + line.substring(0, line.indexOf(' ')));
				lines.add(line);
			}
		}
	}

	private SharedPreferences saved() {
		// Read through the application, so it works before any service instance exists and after
		// one is replaced.
		return RuntimeEnvironment.getApplication().getSharedPreferences("TimeToNotify", 0);
	}

	private List<Integer> savedTimers() {
		List<Integer> values = new ArrayList<>();
		for (String key : GameExample.TIMERS) {
			// A default of 99 marks a missing key, which keeps it apart from the zeros that
			// StopService writes.
			values.add(saved().getInt(key, 99));
		}
		return values;
	}

	@Test
	public void postsEachNotificationOnceAtItsSecond() {
		// Values follow the order of TIMERS: energy in milliseconds, then five timers in seconds.
		MyService service = start(2500, 1, 3, 4, 5, 6);
		run(service, 7);

		assertEquals(ON_TIME, posts);
		assertEquals(asList(
				"2 Come Back! / Come on. Your school is very boring lets escape." + GAME,
				"1 Energy is Full / Your Energy is full. Time to escape from your school." + GAME,
				"3 Your purchase is complete / Your purchase is complete" + GAME,
				"4 Your upgrade is complete / Your upgrade is complete" + GAME,
				"5 Weekly competition has ended / Click to Claim Your Rewards" + GAME,
				"6 Monthly competition has ended / Click to Claim Your Rewards" + GAME), lines);
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			assertEquals(android.R.drawable.sym_def_app_icon, n.icon);
			assertTrue(shadowOf(n.contentIntent).isActivity());
		}
	}

	@Test
	public void stopsItselfOnceEveryTimerHasPassed() {
		MyService service = start(2500, 1, 3, 4, 5, 6);
		run(service, 7);
		// After 7 ticks every notification is posted, but the stop comes one tick later.
		assertFalse(shadowOf(service).isStoppedBySelf());

		run(service, 1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Five more ticks add no posts after the stop.
		run(service, 5);
		assertEquals(ON_TIME, posts);
	}

	@Test
	public void savesEachTickAndANewInstanceResumes() {
		MyService first = start(2500, 1, 3, 4, 5, 6);
		run(first, 2);
		// Two ticks take 1000 each from energy (2500 → 500) and 1 each from the timers (1 → -1, 3
		// → 1).
		assertEquals(asList(500, -1, 1, 2, 3, 4), savedTimers());
		// START_STICKY asks Android to recreate the service if its process is killed.
		assertEquals(Service.START_STICKY, first.onStartCommand(null, 0, 2));

		// The old instance goes with its process; Android then creates the service anew.
		first.stopTimer();
		MyService again = Robolectric.buildService(MyService.class).create().startCommand(0, 2).get();
		run(again, 6);
		assertEquals(ON_TIME, posts);
		assertTrue(shadowOf(again).isStoppedBySelf());
	}

	@Test
	public void stopServiceZeroesTheTimersAndStops() {
		MyService service = start(2500, 1, 3, 4, 5, 6);
		run(service, 1);
		// A static flag, read by the service on its next tick.
		MyService.StopService = true;
		run(service, 1);

		assertEquals(asList(0, 0, 0, 0, 0, 0), savedTimers());
		assertEquals(asList("1:2"), posts);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(MyService.isServiceActive);
	}

	@Test
	public void aTimerAtZeroNeverFiresAndEnergyFiresWhenItReachesZero() {
		// Only energy is set, at 1000 ms; it posts id 1 at second 1, and the service stops on the
		// third tick.
		MyService service = start(1000);
		run(service, 2);
		assertEquals(asList("1:1"), posts);
		assertFalse(shadowOf(service).isStoppedBySelf());
		run(service, 1);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}

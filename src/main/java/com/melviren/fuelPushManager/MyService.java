/*
 * Runs an Android background service that counts down six timers once a second and posts a
 * notification as each one ends. The timers live in the "TimeToNotify" preferences file. onCreate
 * posts mUpdateTime through mHandler, and each run calls updateTime. On the first tick, updateTime
 * loads the six values into fields. On every tick it decrements them, writes them back and calls
 * showPush at each ending. It then reposts itself or stops. Other code sets the static StopService
 * flag, which makes the next tick zero every stored timer and end the service.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {

	/**
	 * Stays false until a tick has loaded the timers from preferences. It is reset on create and
	 * on stop, so each new service instance reloads the saved values.
	 */
	public static boolean isServiceActive = false;
	public static boolean StopService=false;
	public static String EnergyText,ReminderText;
	/**
	 * energyPushTimeLeft drops by 1000 per tick, so it counts milliseconds. The other five drop by
	 * 1 per tick, so they count ticks of about a second.
	 */
	int energyPushTimeLeft,reminderTimeLeft,healthTimeLeft,dailyTimeLeft,weaklyTimeLeft,monthlyTimeLeft;

	public final String PackageName = "com.gs.stickman.highschool.escape";	
	private final Handler mHandler = new Handler();
	
	Runnable mUpdateTime = new Runnable()
	{
		public void run()
		{
			try
			{
				updateTime();
			}
			catch(Exception ex)
			{
				// A failed tick stops the service without reposting mUpdateTime, so counting ends
				// there.
				Log.e(""," tick failed, stopping", ex);
				stopSelf();
			}


		}

	};

	@Override
	public void onCreate() {
		super.onCreate();
		isServiceActive = false;
		StopService = false;
		// Clears any queued tick before posting, so only one mUpdateTime is pending.
		stopTimer();
		
		Log.e(""," Service Start");

		mHandler.postDelayed(mUpdateTime, 1000);
		
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Ticks are started from onCreate, not here, so repeated start requests do not add more
		// tick chains.
		return START_STICKY;
	}


	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	void updateTime()
	{
		Log.e(""," timer started ");

		if(StopService)
		{
			mHandler.removeCallbacks(mUpdateTime);
			
			Log.e(""," pause service called");

			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit(); 
			// Each put is committed synchronously before the next. When all six are zero, a later
			// start counts them to -1000 and -1 on its first tick and to -2000 and -2 on its
			// second, which meets the stop test, so no notification fires.
			prefEditor.putInt("TimeInMilis", 0);
			prefEditor.commit();
			
			prefEditor.putInt("ReminderCallDuration", 0);
			prefEditor.commit();
			
			prefEditor.putInt("healthTimer", 0);
			prefEditor.commit();
			
			prefEditor.putInt("dailyLeaderBoardTimer", 0);
			prefEditor.commit();
			
			prefEditor.putInt("weaklyLeaderBoardTimer", 0);
			prefEditor.commit();
			
			prefEditor.putInt("MonthlyLeaderBoardTimer", 0);
			prefEditor.commit();
			
			isServiceActive = false;

			stopSelf();
		}

		else
		{
			if(!isServiceActive)
			{
				isServiceActive=true;
				// Only the first tick reads preferences. Later ticks work from the fields and only
				// write them back.
				SharedPreferences settings = getSharedPreferences( "TimeToNotify", Context.MODE_PRIVATE);
				
				energyPushTimeLeft = settings.getInt("TimeInMilis", 0);
				Log.e(""," energyPushTime = " +energyPushTimeLeft);
				
				reminderTimeLeft = settings.getInt("ReminderCallDuration", 0);
				Log.e(""," timeReminder = " +reminderTimeLeft);
				
				healthTimeLeft = settings.getInt("healthTimer", 0);
				dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer", 0);
				weaklyTimeLeft = settings.getInt("weaklyLeaderBoardTimer", 0);
				monthlyTimeLeft= settings.getInt("MonthlyLeaderBoardTimer", 0);
				
				
			}

			energyPushTimeLeft -=1000;
			Log.e("", energyPushTimeLeft+"");

			// The new value is written every tick, so a recreated service resumes from the last
			// completed second.
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit(); 
			prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
			prefEditor.commit();


			reminderTimeLeft -=1;
			Log.e("", reminderTimeLeft+"");

			prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
			prefEditor.commit();
			
			healthTimeLeft -=1;
			Log.e("Health Time Left", healthTimeLeft+"");

			prefEditor.putInt("healthTimer", healthTimeLeft);
			prefEditor.commit();
			
			dailyTimeLeft -=1;
			Log.e("Daily Time Left", dailyTimeLeft+"");

			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
			prefEditor.commit();
			
			weaklyTimeLeft -=1;
			Log.e("Weekly Time Left", weaklyTimeLeft+"");

			prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft);
			prefEditor.commit();
			
			monthlyTimeLeft -=1;
			Log.e("Monthly Time Left", monthlyTimeLeft+"");

			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
			prefEditor.commit();

			// True on one tick only: 500 becomes -500 and fires, then -1500 does not; a saved 0 becomes
			// -1000 and does not.
			if(energyPushTimeLeft<=0 && energyPushTimeLeft >-1000)
			{
				//timer for energy push notifications has ended.
				showPush("Energy is Full","Your Energy is full. Time to escape from your school.", 1);
			}

			// True only at exactly 0, so a timer of N fires at tick N and a saved 0 never does.
			if(reminderTimeLeft==0)
			{
				//timer for reminder notifications has ended.
				showPush("Come Back!","Come on. Your school is very boring lets escape.", 2);
			}
			// These four timers use the same exact-zero rule as the reminder.
			if(healthTimeLeft==0)
			{
				showPush("Your purchase is complete","Your purchase is complete", 3);
			}
			if(dailyTimeLeft==0)
			{
				showPush("Your upgrade is complete","Your upgrade is complete", 4);
			}
			if(weaklyTimeLeft==0)
			{
				showPush("Weekly competition has ended","Click to Claim Your Rewards", 5);
			}
			if(monthlyTimeLeft==0)
			{
				showPush("Monthly competition has ended","Click to Claim Your Rewards", 6);
			}

			//stop once all timers have ended
			if( monthlyTimeLeft< -1 && weaklyTimeLeft<-1 && dailyTimeLeft<-1 && healthTimeLeft<-1 && reminderTimeLeft< -1 && energyPushTimeLeft <-1000)
			{
				Log.e(""," Stopping Service ");
				stopSelf();
			}
			else
			{
				// Time is counted in ticks, so any delay in the handler stretches every timer.
				mHandler.postDelayed(mUpdateTime, 1000);
			}
		}

	}

	void showPush(CharSequence title,CharSequence disc,int id)
	{

		Log.e("showPush",title.toString());

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		int app_icon;
		try
		{
			app_icon = getPackageManager().getApplicationInfo(PackageName, 0).icon;
		}    
		catch (PackageManager.NameNotFoundException e)
		{
			// Falls back to a drawable named app_icon in that package when the package lookup
			// fails.
			app_icon = getResources().getIdentifier("app_icon", "drawable", PackageName);
			e.printStackTrace();
		}
		Notification notification = new Notification(app_icon, title, System.currentTimeMillis());
		Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(PackageName);
		// Each timer uses its own request code, so their PendingIntents stay separate.
		// FLAG_CANCEL_CURRENT replaces an earlier intent that has the same code.
		PendingIntent contentIntent = PendingIntent.getActivity(this, id, notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(this, title, disc, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		if (mNotificationManager != null) {
			// Using the id as the notification id means a repeat of one kind replaces its earlier
			// notification.
			mNotificationManager.notify(id,notification);
		}


	}

	public void stopTimer()
	{
		try{
			mHandler.removeCallbacks(mUpdateTime);
		}
		catch(Exception ex)
		{
			
		}
	}

}

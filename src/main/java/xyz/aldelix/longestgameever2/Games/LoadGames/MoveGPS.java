/*
 * A level in which the player must cover a target distance, read from the level args, either by
 * walking or by tapping a button a set number of times. Walking is measured with the step counter
 * when the device has one and with location fixes otherwise. startGame restores saved progress and
 * picks the mode: saved clicks resume click mode, otherwise walking resumes. Progress is kept in
 * mTotalDistance in kilometres and shared by the step listener, the location listener and
 * checkEndGame, and it is persisted as whole metres. Permission requests hand off to handler
 * objects kept in the temp game state, which call back into the same permission methods. On
 * non-boss levels a switch button moves between walking and clicking.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.boosts.BoostElement;
import xyz.aldelix.longestgameever2.boosts.BoostType;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabButtonWithCounters;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;

public class MoveGPS extends Game
{
	//kmh
	private static final int MIN_SPEED = 1;
	/**
	 * Upper bound in km/h for a GPS segment to count; faster segments are discarded.
	 */
	private static final int MAX_SPEED = 10;
	/**
	 * Minimum time in ms between location updates; a fix only counts when more than twice this (10
	 * s) has passed since the reference fix.
	 */
	private static final int MIN_TIME_GPS_UPDATES = 5000;
	/**
	 * Step length in kilometres (0.762 m), so step counts add straight into the kilometre total.
	 */
	public static final double STEP_SIZE = 0.000762;
	private static final double METERS_PER_SECOND_TO_KMH = 3.6;
	public static final double METERS_PER_KILOMETER = 1000;
	/**
	 * Click target is 6 clicks per metre plus this fixed 400; for a 0.5 km target that gives 6 *
	 * 500 + 400 = 3400 clicks.
	 */
	private static final int CLICKS_DEFAULT = 400 ;
	private static final double CLICKS_PER_METER = 6.0;
	/**
	 * Level data key for walked metres; saveMetersWalked writes the same string as a literal.
	 */
	private static final String NAME_DATA = "meters_walked";

	/**
	 * Walked distance in kilometres, the same unit as the target parsed from the args.
	 */
	private double mTotalDistance;
	private SensorEventListener mStepsListener;
	private SensorManager mSensorManager;
	private LocationListener mLocationListener = null;
	private LocationManager mLocationManager = null;
	/**
	 * Clicks counted in click mode; a nonzero value at start means the level resumes in click
	 * mode.
	 */
	private int mClickCount;

	/**
	 * Entry point: restores progress, adds the switch button on non-boss levels and starts click
	 * mode, pedometer mode or GPS mode.
	 */
	@Override
	public void startGame()
	{
		final Activity activity = getActivity();
		// Saved progress is in whole metres; dividing by 1000 gives kilometres.
		mTotalDistance = retrieveMetersWalked(isBoss(), isOnAppLoad()) / METERS_PER_KILOMETER;
		// Clicks are restored only on a non-boss level with no saved walking progress, so any
		// saved metres win over saved clicks.
		if((!isBoss()) && mTotalDistance == 0)
			mClickCount = ClickButton.retrieveClicksCount(isBoss(), isOnAppLoad());
		else
			mClickCount = 0;
		final TextView mainText = getRootView().findViewById(R.id.main_text);
		final LinearLayout bubble = getRootView().findViewById(R.id.bubble);
		// Posting defers the text layout until the bubble has been measured and its width is
		// known.
		bubble.post(() -> setTextForMainText(getText(), mainText, bubble.getWidth()));
		// Target distance in kilometres; args that do not parse as a double make parseDouble
		// throw.
		final double distance = Double.parseDouble(getArgs());
		PrefabButton switchClick = null;
		// Boss levels get no switch button, so switchClick stays null for them.
		if(!isBoss())
		{
			switchClick = new PrefabButton(activity);
			switchClick.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			switchClick.setVisibility(View.VISIBLE);
			bubble.addView(switchClick);
		}
		if(mClickCount != 0)
		{
			setClickButton(distance, mainText, bubble, switchClick);
		}
		else
		{
			if(checkSensorAvailability(bubble.getContext()))
			{
				checkPermissionPedometer(distance, mainText, bubble, null, switchClick);
			}
			else
			{
				checkPermissionGPS(distance, mainText, bubble, null, switchClick);
			}
		}
	}

	/**
	 * Returns whether a step counter sensor exists, and shows a toast announcing the GPS fallback
	 * when it does not.
	 */
	private static boolean checkSensorAvailability(Context context)
	{
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
		if (stepCounter == null)
		{
			Toast.makeText(context, "Pedometer not found, we will use GPS instead", Toast.LENGTH_LONG).show();
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Adds the progress button, finishes at once if restored progress already meets the target,
	 * and otherwise registers a step counter listener that adds distance per event.
	 */
	private void countSteps(double distance, TextView mainText, LinearLayout bubble, PrefabButton switchClick)
	{

		Activity activity = getActivity();
		final PrefabButton startGame = new PrefabButton(activity);
		startGame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Shows progress as metres, e.g. 0.25 km walked of a 1.0 km target reads "250/1000m".
		startGame.setText((int) (mTotalDistance * METERS_PER_KILOMETER) + "/" + (int) (distance * METERS_PER_KILOMETER) + "m");
		bubble.addView(startGame);
		// Restored progress can already meet the target; the button then becomes the finish button
		// and no sensor is registered.
		if(checkEndGame(distance, startGame, switchClick))
		{
			View middleBubble = getRootView().findViewById(R.id.middle_bubble);
			UtilityFunctions.setDialogSize(bubble, (ScrollView) middleBubble);
			return;
		}
		setToClickOption(bubble, switchClick, distance, mainText);
		final int NON_WAKE_UP_SENSOR = Sensor.TYPE_STEP_COUNTER;
		mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = mSensorManager.getDefaultSensor(NON_WAKE_UP_SENSOR);
		mStepsListener = new SensorEventListener()
		{
			int saveCount = 0;
			//fractional metres carried over to the next update
			double leftToAdd = 0;
			// The step counter reports a running total rather than steps per event, so -1 marks
			// the missing baseline and the first event only records it.
			int oldSteps = -1;
			@Override
			public void onSensorChanged(SensorEvent event)
			{
				if(event.sensor.getType() != NON_WAKE_UP_SENSOR)
				{
					return;
				}
				GameState gameState;
				Log.d("walk", "walk... steps: " + ((int) event.values[0] % 1000));
				if(oldSteps == -1)
				{
					oldSteps = (int) event.values[0];
					return;
				}
				int currentSteps = (int) event.values[0];
				int difference = currentSteps - oldSteps;
				// Ten new steps give 10 * 0.000762 = 0.00762 km, i.e. 7.62 m before the carried
				// fraction is added.
				double distanceCurrent = difference * STEP_SIZE;
				double distanceMeters = distanceCurrent * METERS_PER_KILOMETER + leftToAdd;
				Log.d("dis", "distance tot current " + distanceMeters);
				gameState = GameManager.getInstance().getGameState();
				// Achievements take whole metres; the fraction is carried, e.g. 7.62 m adds 7 and
				// keeps 0.62 for the next event.
				gameState.getAchievementManager().addDistanceWalked((int) (distanceMeters));
				leftToAdd = distanceMeters - Math.floor(distanceMeters);
				Log.d("dis", "distance tot after " + leftToAdd);
				mTotalDistance += distanceCurrent;
				// Moves the baseline to the current total so the next event counts only new steps.
				oldSteps += difference;
				startGame.setText((int) (mTotalDistance * METERS_PER_KILOMETER) + "/" + (int) (distance * METERS_PER_KILOMETER) + "m");
				saveCount++;
				// Progress is saved on every 14th event rather than every event; checkEndGame also
				// saves when the target is reached.
				if(saveCount % 14 == 0)
				{
					saveCount = 0;
					//so I don't save every step
					saveMetersWalked(isBoss(), (int) (mTotalDistance * METERS_PER_KILOMETER));
				}
				// Once the target is reached, checkEndGame unregisters this listener.
				checkEndGame(distance, startGame, switchClick);
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy)
			{

			}
		};
		mSensorManager.registerListener(mStepsListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		View middleBubble = getRootView().findViewById(R.id.middle_bubble);
		UtilityFunctions.setDialogSize(bubble, (ScrollView) middleBubble);
	}

	/**
	 * Returns saved metres only for non-boss levels, and only at max level or on app load, with
	 * max-level data taking precedence; otherwise 0.
	 */
	private static int retrieveMetersWalked(boolean boss, boolean onOpenApp)
	{
		if(boss)
		{
			return 0;
		}
		GameState gameState = GameManager.getInstance().getGameState();
		if(gameState.isMaxLevel() || onOpenApp)
		{
			Map<String, Object> levelData;
			if(gameState.isMaxLevel())
			{
				levelData = gameState.getLevelDataMaxLevel();
			}
			else
			{
				levelData = gameState.getLevelDataAppOpen();
			}
			if(levelData.containsKey(NAME_DATA))
			{
				Object distanceRaw = levelData.get(NAME_DATA);
				int value;
				// Stored numbers can come back as Long, so both Long and Integer are handled.
				if(distanceRaw instanceof Long)
				{
					value = ((Long) levelData.get(NAME_DATA)).intValue();
				}
				else
				{
					value = (int) levelData.get(NAME_DATA);
				}
				return value;
			}
		}
		return 0;
	}



	/**
	 * Persists walked metres under the level data key; boss progress is never saved.
	 */
	private static void saveMetersWalked(boolean boss, int distance)
	{
		if(boss)
		{
			return;
		}
		final Map<String, Object> data = new HashMap<>();
		data.put("meters_walked", distance);
		GameState gameState = GameManager.getInstance().getGameState();
		gameState.saveLevelData(data);
	}

	/**
	 * Stops both walking sources and, on non-boss levels, re-enables swiping of the main game,
	 * which the walking and click modes disable.
	 */
	@Override
	public void onGameEnd()
	{
		super.onGameEnd();
		removeStepsRelated();
		removeGPSRelated();
		if(!isBoss())
		{
			GameState gameState = GameManager.getInstance().getGameState();
			gameState.setMainGameSweapableness(true);
		}
	}

	/**
	 * Acts only when both are set; nulling them makes repeated calls harmless.
	 */
	private void removeGPSRelated()
	{
		if(mLocationListener != null && mLocationManager != null)
		{
			mLocationManager.removeUpdates(mLocationListener);
			mLocationListener = null;
			mLocationManager = null;
		}
	}

	/**
	 * Unregisters the step listener; the null check makes repeated calls harmless.
	 */
	private void removeStepsRelated()
	{
		if(mStepsListener != null)
		{
			mSensorManager.unregisterListener(mStepsListener);
			mSensorManager = null;
			mStepsListener = null;
		}
	}

	/**
	 * Builds click mode: a counter button showing the remaining clicks, plus a switch button that
	 * offers a return to walking. switchClick must be non-null, which holds because only non-boss
	 * paths reach here.
	 */
	private void setClickButton(double distance, TextView mainText, LinearLayout bubble, PrefabButton switchClick)
	{
		removeGPSRelated();
		if(!isBoss())
		{
			GameState gameState = GameManager.getInstance().getGameState();
			gameState.setMainGameSweapableness(false);
		}
		Activity activity = getActivity();
		PrefabButtonWithCounters clickLayout = new PrefabButtonWithCounters(activity);
		PrefabButton click = clickLayout.getButton();
		clickLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Rounded down before the fixed 400 is added; e.g. 0.1234 km gives (int) 740.4 + 400 =
		// 1140.
		int clicksTotal = (int) (CLICKS_PER_METER * distance * METERS_PER_KILOMETER) + CLICKS_DEFAULT;
		click.setText(OtherUtilityFunctions.getStringID(activity, "click_generic"));
		// Clamped so the counter never shows a negative number.
		clickLayout.setClicks(Math.max(0, clicksTotal - mClickCount));
		// A one-element array lets the lambda keep a running fractional boost across taps.
		float[] clickNext = new float[1];
		clickNext[0] = 0;
		click.setOnClickListener(v ->
		{
			// Each tap counts one click and saves it; the boost amount then accumulates, and
			// whenever it reaches 1 an extra click is counted and 1 is removed.
			ClickButton.saveClicksCount(false, ++mClickCount);
			clickNext[0] += BoostElement.applyBoostDiff(1, BoostType.getBoost(BoostType.BOOST_ID_CLICKS).getBoostBonus());
			if(clickNext[0] >= 1)
			{
				ClickButton.saveClicksCount(false, ++mClickCount);
				clickNext[0] -= 1;
			}
			clickLayout.setClicks(Math.max(0, clicksTotal - mClickCount));
			// Removing the listener stops further counting before the wait and the move to the
			// next level.
			if(mClickCount >= clicksTotal)
			{
				click.setOnClickListener(null);
				ClickButton.clickButtonWaitAndStartNextLevel(click, false, null, getNextRef(), isEasy(), getRootView());
			}
		});
		bubble.addView(clickLayout);
		switchClick.setText(OtherUtilityFunctions.getStringID(activity, "gps_option"));
		// Flag that blocks stacked dialogs on rapid taps; it is cleared when the dialog is
		// dismissed.
		boolean[] isPopupShowing = new boolean[1];
		isPopupShowing[0] = false;
		switchClick.setOnClickListener(v ->
		{
			if(isPopupShowing[0])
			{
				return;
			}
			isPopupShowing[0] = true;
			PrefabDialog dialog = new PrefabDialog(activity);
			dialog.setText(OtherUtilityFunctions.getStringID(activity, "gps_option_dialog"));
			dialog.setCancelable(true);
			dialog.setNegativeButton();
			dialog.setPositiveButton(OtherUtilityFunctions.getStringID(activity, "gps_option_validate"), v2 ->
			{
				bubble.removeView(clickLayout);
				switchClick.setOnClickListener(null);
				// Uses the same pedometer-or-GPS choice as startGame.
				if(checkSensorAvailability(activity))
				{
					checkPermissionPedometer(distance, mainText, bubble, null, switchClick);
				}
				else
				{
					checkPermissionGPS(distance, mainText, bubble, null, switchClick);
				}
			});
			dialog.setOnDismissListener(dialog1 -> isPopupShowing[0] = false);
			dialog.show();
		});
		View middleBubble = getRootView().findViewById(R.id.middle_bubble);
		UtilityFunctions.setDialogSize(bubble, (ScrollView) middleBubble);
	}


	/**
	 * Disables main swipe, sets the switch-to-click option, then counts steps if activity
	 * recognition is allowed. That permission is requested at runtime only on Android 10 (Q) and
	 * later. previousGrantPermission is null on first entry and holds the grant button when called
	 * back from the handler.
	 */
	private void checkPermissionPedometer(double distance, TextView mainText, LinearLayout bubble, Button previousGrantPermission, PrefabButton switchClick)
	{
		Activity activity = getActivity();
		if(!isBoss())
		{
			GameState gameState = GameManager.getInstance().getGameState();
			gameState.setMainGameSweapableness(false);
		}
		setToClickOption(bubble, switchClick, distance, mainText);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED)
		{
			if(previousGrantPermission == null)
			{
				final Button grantPermission = new PrefabButton(activity);
				grantPermission.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				grantPermission.setText(OtherUtilityFunctions.getStringID(activity, "permissions_pedo"));
				grantPermission.setOnClickListener(v ->
				{
					// The handler is stored so the permission result can be routed back here; the
					// request code marks it as a pedometer request.
					GameManager.getInstance().getGameState().getTempGameState().setPermissionHandler(new PedometerPermissionHandler(distance, mainText, bubble, grantPermission, switchClick));
					ActivityCompat.requestPermissions(getActivity(), new String[] {
							android.Manifest.permission.ACTIVITY_RECOGNITION
					}, PermissionHandler.PEDOMETER_PERMISSIONS);
				});
				bubble.addView(grantPermission);
				View middleBubble = getRootView().findViewById(R.id.middle_bubble);
				UtilityFunctions.setDialogSize(bubble, (ScrollView) middleBubble);
			}
			else
			{
				// Called back without the permission: a dialog explains it is needed and no second
				// grant button is added.
				PrefabDialog dialog = new PrefabDialog(activity);
				dialog.setText(OtherUtilityFunctions.getStringID(activity, "permission_needed"));
				dialog.setPositiveButton();
				dialog.show();
			}
		}
		else
		{
			if(previousGrantPermission != null)
			{
				// Permission now held: the grant button is removed and the stored handler cleared
				// before counting starts.
				bubble.removeView(previousGrantPermission);
				GameManager.getInstance().getGameState().getTempGameState().setPermissionHandler(null);
			}
			countSteps(distance, mainText, bubble, switchClick);
		}
	}

	/**
	 * Same flow as the pedometer path, but requires both fine and coarse location; once granted,
	 * it builds a start button whose click starts location updates.
	 */
	private void checkPermissionGPS(double distance, TextView mainText, LinearLayout bubble, Button previousGrantPermission, PrefabButton switchClick)
	{
		Activity activity = getActivity();
		if(!isBoss())
		{
			GameState gameState = GameManager.getInstance().getGameState();
			gameState.setMainGameSweapableness(false);
		}
		setToClickOption(bubble, switchClick, distance, mainText);
		if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
			 && ActivityCompat.checkSelfPermission(activity, Manifest.permission
				.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			if(previousGrantPermission != null)
			{
				bubble.removeView(previousGrantPermission);
				GameManager.getInstance().getGameState().getTempGameState().setPermissionHandler(null);
			}
			final PrefabButton startGame = new PrefabButton(activity);
			startGame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			startGame.setText(OtherUtilityFunctions.getStringID(activity, "start_gps"));
			bubble.addView(startGame);
			// Restored progress may already meet the target, in which case no updates are
			// requested.
			if(checkEndGame(distance, startGame, switchClick))
			{
				View middleBubble = getRootView().findViewById(R.id.middle_bubble);
				UtilityFunctions.setDialogSize(bubble, (ScrollView) middleBubble);
				return;
			}
			startGame.setOnClickListener(new View.OnClickListener()
			{
				// Time of the current reference fix, used for the speed check.
				private long mLastTimeStamp;
				@Override
				public void onClick(View v)
				{
					// Clearing the listener first keeps the start from running twice.
					startGame.setOnClickListener(null);
					// A target already met turns the button into the finish button instead of
					// starting updates.
					if(mTotalDistance >= distance)
					{
						startGame.setText(OtherUtilityFunctions.getStringID(activity, "end_gps"));
						startGame.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
						startGame.setOnClickListener(v2 ->
						{
							onLevelComplete();
						});
						return;
					}
					startGame.setText((int) (mTotalDistance * METERS_PER_KILOMETER) + "/" + (int) (distance * METERS_PER_KILOMETER) + "m");
					mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
					String provider;
					if(mLocationManager != null)
					{
						// A null provider or manager leaves an error text instead of tracking.
						provider = UtilityFunctions.getProviderHighSpeed(mLocationManager);
					}
					else
					{
						provider = null;
					}
					if(mLocationManager != null && provider != null)
					{
						mLocationListener = new LocationListener()
						{
							// Reference fix; a latitude of 0 means none yet, and onProviderEnabled
							// resets it to restart measuring.
							private double latitude = 0, longitude = 0;
							private double leftToAdd = 0;

							@Override
							public void onLocationChanged(Location location)
							{
								GameState gameState;
								Log.d("Location", location.getSpeed() + " latitude: " + location.getLatitude() + " longitude: " + location.getLongitude());
								long timeStamp = System.currentTimeMillis();
								if(latitude != 0)
								{
									double timeDiff = ((timeStamp - mLastTimeStamp) * 1.0 / 1000);
									// Fixes closer than 10 s to the reference are ignored and
									// leave the reference unchanged, so short segments merge into
									// one longer one.
									if(timeDiff > MIN_TIME_GPS_UPDATES * 1.0 / 1000 * 2)
									{
										double measured = UtilityFunctions.measure(latitude, longitude, location.getLatitude(), location.getLongitude()); // in meters
										// Segment speed in km/h; e.g. 20 m over 12 s is 1.67 m/s *
										// 3.6 = 6 km/h and counts, while 50 m over 12 s is 15 km/h
										// and is dropped.
										double speed = (measured / timeDiff);
										speed *= METERS_PER_SECOND_TO_KMH;
										if(speed >= MIN_SPEED && speed <= MAX_SPEED)
										{
											gameState = GameManager.getInstance().getGameState();
											Log.d("dis", "distance tot to add " + (int) (leftToAdd + measured));
											Log.d("dis", "distance tot before " + leftToAdd);
											// Whole metres go to achievements with the carried
											// fraction, e.g. carry 0.4 plus 7.9 m adds 8 and keeps
											// 0.3.
											gameState.getAchievementManager().addDistanceWalked((int) (leftToAdd + measured));
											leftToAdd += measured;
											leftToAdd -= Math.floor(leftToAdd);
											Log.d("dis", "distance tot after " + leftToAdd);
											mTotalDistance += measured / METERS_PER_KILOMETER;
											startGame.setText((int) (mTotalDistance * METERS_PER_KILOMETER) + "/" + (int) (distance * METERS_PER_KILOMETER) + "m");
											checkEndGame(distance, startGame, switchClick);
											saveMetersWalked(isBoss(), (int) (mTotalDistance * METERS_PER_KILOMETER));
										}
										// The reference moves even when the speed is rejected, so
										// a rejected segment is dropped rather than added later.
										mLastTimeStamp = timeStamp;
										latitude = location.getLatitude();
										longitude = location.getLongitude();
									}
								}
								else
								{
									mLastTimeStamp = timeStamp;
									latitude = location.getLatitude();
									longitude = location.getLongitude();
								}
							}

							@Override
							public void onProviderDisabled(String provider)
							{
								Log.d("PROVIDER", "DISABLED");
								startGame.setText(OtherUtilityFunctions.getStringID(activity, "gps_off"));
								PrefabDialog dialog = new PrefabDialog(activity);
								dialog.setText(OtherUtilityFunctions.getStringID(activity, "gps_needed"));
								// Confirming moves the Home view pager to its first page; the
								// activity is cast to Home.
								dialog.setPositiveButton(v2 -> ((Home) activity).getViewPager().setCurrentItem(0));
								dialog.show();
							}

							@Override
							public void onProviderEnabled(String provider)
							{
								Log.d("PROVIDER", "ENABLED");
								startGame.setText((int) (mTotalDistance * METERS_PER_KILOMETER) + "/" + (int) (distance * METERS_PER_KILOMETER) + "m");
								latitude = 0;
								longitude = 0;
							}

							@Override
							public void onStatusChanged(String provider, int status, Bundle extras)
							{

							}
						};
						// No minimum distance, so updates are limited only by the 5000 ms
						// interval.
						mLocationManager.requestLocationUpdates(provider, MIN_TIME_GPS_UPDATES, 0, mLocationListener);
					}
					else
					{
						startGame.setText(OtherUtilityFunctions.getStringID(activity, "location_manager_not_available"));
					}
				}
			});
			// Fires the listener at once so tracking starts without a tap.
			startGame.callOnClick();
			View middleBubble = getRootView().findViewById(R.id.middle_bubble);
			UtilityFunctions.setDialogSize(bubble, (ScrollView) middleBubble);
		}
		else
		{
			// The first denial shows a grant button; a denial after the handler callback shows a
			// dialog instead.
			if(previousGrantPermission == null)
			{
				final Button grantPermission = new PrefabButton(activity);
				grantPermission.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				grantPermission.setText(OtherUtilityFunctions.getStringID(activity, "permissions_gps"));
				grantPermission.setOnClickListener(v ->
				{
					// The request code marks this as a location request so the result reaches this
					// handler.
					GameManager.getInstance().getGameState().getTempGameState().setPermissionHandler(new GPSPermissionHandler(distance, mainText, bubble, grantPermission, switchClick));
					ActivityCompat.requestPermissions(getActivity(), new String[] {
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION}, PermissionHandler.GPS_PERMISSIONS);
				});
				bubble.addView(grantPermission);
				View middleBubble = getRootView().findViewById(R.id.middle_bubble);
				UtilityFunctions.setDialogSize(bubble, (ScrollView) middleBubble);
			}
			else
			{
				PrefabDialog dialog = new PrefabDialog(activity);
				dialog.setText(OtherUtilityFunctions.getStringID(activity, "permission_needed"));
				dialog.setPositiveButton();
				dialog.show();
			}
		}
	}

	/**
	 * Inner class holding the pedometer arguments; when permission is granted it re-enters
	 * checkPermissionPedometer with the grant button so that button gets removed.
	 */
	public class PedometerPermissionHandler extends PermissionHandler
	{
		private final double mDistance;
		private final TextView mMainText;
		private final LinearLayout mBubble;
		private final Button mGrantPermission;
		private final PrefabButton mSwitchClick;

		public PedometerPermissionHandler(double distance, TextView mainText, LinearLayout bubble, Button grantPermission, PrefabButton switchClick)
		{
			mDistance = distance;
			mMainText = mainText;
			mBubble = bubble;
			mGrantPermission = grantPermission;
			mSwitchClick = switchClick;
		}

		@Override
		public void permissionGranted()
		{
			checkPermissionPedometer(mDistance, mMainText, mBubble, mGrantPermission, mSwitchClick);
		}
	}

	/**
	 * Location counterpart of the pedometer handler; on grant it re-enters checkPermissionGPS with
	 * its stored grant button.
	 */
	public class GPSPermissionHandler extends PermissionHandler
	{
		private final double mDistance;
		private final TextView mMainText;
		private final LinearLayout mBubble;
		private final Button mGrantPermission;
		private final PrefabButton mSwitchClick;

		public GPSPermissionHandler(double mDistance, TextView mMainText, LinearLayout mBubble, Button mGrantPermission, PrefabButton mSwitchClick)
		{
			this.mDistance = mDistance;
			this.mMainText = mMainText;
			this.mBubble = mBubble;
			this.mGrantPermission = mGrantPermission;
			this.mSwitchClick = mSwitchClick;
		}

		@Override
		public void permissionGranted()
		{
			checkPermissionGPS(mDistance, mMainText, mBubble, mGrantPermission, mSwitchClick);
		}
	}

	/**
	 * Returns true once walked distance meets the target. It then stops both sources, hides the
	 * switch button, saves progress and turns the given button into a finish button that completes
	 * the level. Both listeners call it after each update.
	 */
	private boolean checkEndGame(double distance, PrefabButton startGame, PrefabButton switchClick)
	{
		if(mTotalDistance >= distance)
		{
			removeStepsRelated();
			removeGPSRelated();
			//boss levels have no switch button
			if(switchClick != null)
			{
				switchClick.setVisibility(View.GONE);
			}
			saveMetersWalked(isBoss(), (int) (mTotalDistance * METERS_PER_KILOMETER));
			startGame.setText(OtherUtilityFunctions.getStringID(getActivity(), "end_gps"));
			startGame.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			startGame.setOnClickListener(v12 ->
			{
				onLevelComplete();
			});
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * On non-boss levels, makes the switch button offer click mode; confirming clears the walking
	 * UI, stops both sources and calls setClickButton. Boss levels are left unchanged.
	 */
	private void setToClickOption(LinearLayout bubble, PrefabButton switchClick, double distance, TextView mainText)
	{
		Context activity = getActivity();
		if(!isBoss())
		{
			switchClick.setText(OtherUtilityFunctions.getStringID(activity, "click_option"));
			final boolean[] isPopupShowing = new boolean[1];
			isPopupShowing[0] = false;
			switchClick.setOnClickListener(v ->
			{
				if(isPopupShowing[0])
				{
					return;
				}
				isPopupShowing[0] = true;
				PrefabDialog dialog = new PrefabDialog(activity);
				dialog.setText(OtherUtilityFunctions.getStringID(activity, "click_option_dialog"));
				dialog.setCancelable(true);
				dialog.setNegativeButton();
				dialog.setPositiveButton(OtherUtilityFunctions.getStringID(activity, "click_option_validate"), v2 ->
				{
					// Keeps the first child and the switch button and drops every other view, such
					// as the progress or grant button.
					View mainSection = bubble.getChildAt(0);
					bubble.removeAllViews();
					bubble.addView(mainSection);
					bubble.addView(switchClick);
					switchClick.setOnClickListener(null);
					removeStepsRelated();
					removeGPSRelated();
					setClickButton(distance, mainText, bubble, switchClick);
				});
				dialog.setOnDismissListener(dialog1 -> isPopupShowing[0] = false);
				dialog.show();
			});
		}
	}
}

/*
 * Runs a level where the player must move a given distance in the real world, tracked by GPS on an
 * embedded Google map. The level has two goals: get far enough from a starting point in any
 * direction, or reach a target computed from a direction angle. Non-boss players can switch to a
 * click mode that needs a number of taps scaled by the distance. startGame parses the arguments
 * and restores a saved starting point or click count, then enters GPS mode through checkPermission
 * or click mode through setClickButton; the switch button hands over between the two. Shared state
 * is mStartingPoint (persisted with saveLatLong and read back by retrieveLatLong), mClickCount,
 * and the map fields, which removeGPSRelated releases.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.boosts.BoostElement;
import xyz.aldelix.longestgameever2.boosts.BoostType;
import xyz.aldelix.longestgameever2.bosses.SimpleGamesActivity;
import xyz.aldelix.longestgameever2.custom_views.PercentLayoutHelper;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabButtonWithCounters;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Pair;

/**
 * The map and its location listener belong to the instance and must be released through
 * removeGPSRelated, which onGameEnd and the switch to click mode both call.
 */
public class MoveToCoordinates extends Game
{
	/**
	 * Key under which a two-element [latitude, longitude] list is stored in level data.
	 */
	private static final String NAME_DATA = "latlong";

	/**
	 * Speeds are in km/h; a sample outside 1 to 15 km/h adds nothing to the walked distance.
	 */
	private static final double MIN_SPEED = 1.;
	private static final double METERS_PER_SECOND_TO_KMH = 3.6;
	private static final int    MAX_SPEED = 15;
	/**
	 * Location updates closer together than this are skipped for speed and distance, so each
	 * sample spans more than 10 seconds.
	 */
	public  static final double UPDATE_SPEED_MINIMUM = 10.; // in seconds

	/**
	 * Click mode needs CLICKS_DEFAULT plus CLICKS_PER_METER for every meter of the level distance.
	 */
	private static final int CLICKS_DEFAULT   = 1000;
	private static final int CLICKS_PER_METER = 10;

	/**
	 * Start of the GPS run; restored from a save or taken from the first fix, and null means the
	 * next fix becomes the start.
	 */
	private Location mStartingPoint;

	private MapView      mMapView;
	private GoogleMap    mGoogleMap                 = null;
	/**
	 * Makes the circle and marker draw once per run; reset and removeGPSRelated clear it.
	 */
	private boolean      mHasDestinationBeenSet     = false;

	/**
	 * Clicks counted so far in click mode; zero at start selects GPS mode.
	 */
	private int mClickCount;

	public void startGame()
	{
		// Arguments are distance in kilometers, then an optional direction angle, then an optional
		// goal radius in kilometers.
		String[] args = getArgs().split("##");
		mStartingPoint = retrieveLatLong(isBoss(), isOnAppLoad(), getSimpleGameActivity());

		// A saved starting point means a GPS run was under way, so GPS mode resumes; bosses always
		// use GPS because they get no switch button.
		if(isBoss() || mStartingPoint != null)
		{
			mClickCount = 0;
		}
		else
		{
			// A nonzero restored count resumes click mode with the clicks already made.
			mClickCount = ClickButton.retrieveClicksCount(isBoss(), isOnAppLoad());
		}

		Activity activity = getActivity();
		TextView mainText = getRootView().findViewById(R.id.main_text);
		LinearLayout bubble = getRootView().findViewById(R.id.bubble);
		// Posted so the text is laid out once the bubble has a measured width.
		bubble.post(() -> {
			setTextForMainText(getText(), mainText, bubble.getWidth());
		});

		final double distance        = Double.parseDouble(args[0]);
		// For "0.5##90": 500 m, angle 90, and the default radius of 0.05 km (50 m); without an
		// angle, -1 selects the circle goal.
		final int    directionAngle  = (args.length > 1) ? Integer.parseInt(args[1]) : -1;
		final double radiusToObjective = (args.length > 2) ? Double.parseDouble(args[2]) : 0.05;

		// Button switching between the GPS and click modes
		PrefabButton switchClick = null;

		// For bosses switchClick stays null, and every later use of it is reached only for
		// non-bosses.
		if(!isBoss())
		{
			switchClick = new PrefabButton(activity);
			switchClick.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			switchClick.setVisibility(View.VISIBLE);
			bubble.addView(switchClick);
		}

		if(mClickCount == 0)
		{
			// Fetch GPS permissions
			Button ok = null;

			// A null ok tells checkPermission that no permission request has been made yet in this
			// flow.
			checkPermission(distance, directionAngle, radiusToObjective, mainText, bubble, ok, switchClick);
		}
		else
		{
			setClickButton(distance, directionAngle, radiusToObjective, mainText, bubble, switchClick);
		}
	}

	public void removeGPSRelated()
	{
		mHasDestinationBeenSet = false;

		if(mMapView != null)
		{
			// Undoes, in reverse order, the onCreate/onStart/onResume calls made when the map was
			// built.
			mMapView.onPause();
			mMapView.onStop();
			mMapView.onDestroy();
			mMapView = null;
		}

		if(mGoogleMap != null)
		{
			// Detaches so no further location callbacks reach a listener that refers to removed
			// buttons.
			mGoogleMap.setOnMyLocationChangeListener(null);
			mGoogleMap = null;
		}
	}

	public void onGameEnd()
	{
		super.onGameEnd();
		removeGPSRelated();

		// Restores the swiping that setClickButton turns off.
		if(!isBoss())
			GameManager.getInstance().getGameState().setMainGameSweapableness(true);
	}

	/**
	 * MapView that stops its third ancestor from intercepting touches while a finger is down, so
	 * drags pan the map instead of being taken by that ancestor.
	 */
	private class MapViewNoScrollParent extends MapView
	{
		public MapViewNoScrollParent(Context context)
		{
			super(context);
		}

		public MapViewNoScrollParent(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public MapViewNoScrollParent(Context context, AttributeSet attrs, int defStyleAttr)
		{
			super(context, attrs, defStyleAttr);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev)
		{
			// Calls onTouchEvent first because the map's child views may consume events before
			// this view's own handler would run.
			onTouchEvent(ev);
			return super.dispatchTouchEvent(ev);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev)
		{
			switch(ev.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
					break;

				case MotionEvent.ACTION_MOVE:
					break;

				case MotionEvent.ACTION_UP:
					getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);
					break;
			}

			super.onTouchEvent(ev);
			return false; //always return false here so events are propagated to the map
		}
	}

	/**
	 * Builds GPS mode. It is called from startGame, from the click-mode switch, and again by
	 * GPSPermissionHandler after a grant; a non-null ok marks that return.
	 */
	private void checkPermission(final double distance, final int directionAngle, final double radiusToObjective, final TextView mainText, final LinearLayout bubble, Button ok, final PrefabButton switchClick)
	{
		Activity activity = getActivity();

		if(!isBoss())
		{
			GameManager.getInstance().getGameState().setMainGameSweapableness(true);
			switchClick.setText(OtherUtilityFunctions.getStringID(activity, "click_option"));

			// Held in an array so the lambdas can change it; it blocks stacked dialogs from
			// repeated taps until the open one is dismissed.
			final boolean[] isOpen = {false};

			switchClick.setOnClickListener(view -> {

				if(isOpen[0])
				{
					return;
				}

				isOpen[0] = true;

				PrefabDialog dialog = new PrefabDialog(activity);
				dialog.setText(OtherUtilityFunctions.getStringID(activity, "click_option_dialog"));
				dialog.setCancelable(true);
				dialog.setNegativeButton();
				dialog.setPositiveButton(OtherUtilityFunctions.getStringID(activity, "click_option_validate"), view1 -> {
					// Keeps the first child (the title) and the switch button, dropping the
					// permission button, the button row and the map.
					View titleView = bubble.getChildAt(0);
					bubble.removeAllViews();
					bubble.addView(titleView);
					bubble.addView(switchClick);
					switchClick.setOnClickListener(null);
					// The map is torn down before the click widgets are built.
					removeGPSRelated();
					setClickButton(distance, directionAngle, radiusToObjective, mainText, bubble, switchClick);
				});

				dialog.setOnDismissListener(view1 -> {
					isOpen[0] = false;
				});

				dialog.show();
			});
		}

		if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			// Kilometers to whole meters, truncated: 0.5 gives 500.
			int distanceMeters = (int) (distance * 1000);
			// Back from a permission grant: the request button goes and the handler is
			// unregistered.
			if(ok != null)
			{
				bubble.removeView(ok);
				GameManager.getInstance().getGameState().getTempGameState().setPermissionHandler(null);
			}

			PercentRelativeLayout layout = new PercentRelativeLayout(activity);
			layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			bubble.addView(layout);

			final PrefabButton startGame = new PrefabButton(activity); // Start & ok
			PercentRelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			PercentLayoutHelper.PercentLayoutInfo info2 = params.getPercentLayoutInfo();
			info2.heightPercent = 0.2f;
			// The two buttons are each 47.5% wide; reset starts at 52.5%, leaving a 5% gap.
			info2.widthPercent = 0.475f;
			info2.topMarginPercent = 0.03f;

			startGame.setLayoutParams(params);
			startGame.setText(OtherUtilityFunctions.getStringID(activity, "start_moveToCoordinates"));
			layout.addView(startGame);

			final Button resetGame = new PrefabButton(activity); //Reset
			params = new PercentRelativeLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			info2  = params.getPercentLayoutInfo();
			info2.heightPercent    = 0.2f;
			info2.widthPercent     = 0.475f;
			info2.leftMarginPercent = 0.525f;
			info2.topMarginPercent = 0.03f;
			resetGame.setLayoutParams(params);
			resetGame.setText(OtherUtilityFunctions.getStringID(activity, "reset"));
			// Hidden until the first location fix arrives.
			resetGame.setVisibility(View.GONE);
			layout.addView(resetGame);

			View.OnClickListener start = new View.OnClickListener() {
				// Time of the last speed sample, shared by every location listener this start
				// listener installs.
				private long mLastTimeStamp;

				@Override
				public void onClick(View v)
				{
					// Clicks are ignored until the map is ready; the getMapAsync callback calls
					// this again once it is.
					if(mGoogleMap == null)
					{
						return;
					}

					// Detached so a second tap cannot install another listener; reset attaches it
					// again.
					startGame.setOnClickListener(null);
					startGame.setText(OtherUtilityFunctions.getStringID(activity, "initializing_gps"));

					mGoogleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
						private double _startingLatitude  = 0;
						private double _startingLongitude = 0;
						private double _targetLatitude    = 0;
						private double _targetLongitude   = 0;
						// A zero _latitude means no reference fix yet, which selects the first-fix
						// branch below.
						private double _latitude          = 0;
						private double _longitude         = 0;
						private double _leftToAdd         = 0;
						private boolean _firstUpdate      = true;

						@Override
						public void onMyLocationChange(Location newLoc)
						{
							if(_firstUpdate)
							{
								// Centers the camera once, on the first fix of this listener.
								mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(newLoc.getLatitude(), newLoc.getLongitude()), getZoomLevel(distanceMeters)));
								_firstUpdate = false;
							}

							long timeStamp = System.currentTimeMillis();

							if(_latitude != 0.)
							{
								double time = (timeStamp - mLastTimeStamp) * 1. / 1000;

								// Samples within 10 seconds of the last one are skipped, and the
								// reference point is kept.
								if(time > UPDATE_SPEED_MINIMUM)
								{
									final double dist = UtilityFunctions.measure(_latitude, _longitude, newLoc.getLatitude(), newLoc.getLongitude());
									// measure gives meters (it is compared with distanceMeters),
									// so m/s times 3.6 gives km/h: 20 m in 12 s is 1.67 m/s, or 6
									// km/h, which counts.
									double speed = dist / time * METERS_PER_SECOND_TO_KMH;
									// The reference moves even when the speed is rejected, so a
									// too-fast stretch is dropped instead of carried into the next
									// sample.
									mLastTimeStamp = timeStamp;
									_latitude      = newLoc.getLatitude();
									_longitude     = newLoc.getLongitude();

									if(speed >= MIN_SPEED && speed <= MAX_SPEED)
									{
										// Whole meters are added and the fraction is carried: 0.4
										// left plus 12.7 is 13.1, so 13 is added and 0.1 kept.
										GameManager.getInstance().getGameState().getAchievementManager().addDistanceWalked((int) (_leftToAdd + dist));

										double leftover = (_leftToAdd + dist);
										leftover -= Math.floor(leftover);

										_leftToAdd = leftover;
									}
								}
							}
							else
							{
								// First fix of this listener: it starts the timing and fixes the
								// start and target.
								mLastTimeStamp = timeStamp;

								// With no saved start, this fix becomes the start and is saved so
								// a restart resumes from it.
								if(mStartingPoint == null)
								{
									mStartingPoint = newLoc;
									saveLatLong(isBoss(), mStartingPoint, getSimpleGameActivity());
								}

								_startingLatitude  = mStartingPoint.getLatitude();
								_startingLongitude = mStartingPoint.getLongitude();

								// The target is computed only in destination mode; in circle mode
								// it stays zero and is not used.
								if(directionAngle != -1)
								{
									Pair<Double, Double> pair = UtilityFunctions.getDestinationWithBearing(_startingLatitude, _startingLongitude, directionAngle, distance);
									_targetLatitude  = pair.getLeft();
									_targetLongitude = pair.getRight();
								}
							}

							// Runs on the first fix; setting _latitude here makes later fixes take
							// the speed branch.
							if(!mHasDestinationBeenSet && mGoogleMap != null)
							{
								mHasDestinationBeenSet = true;
								_latitude = newLoc.getLatitude();
								_longitude = newLoc.getLongitude();

								if(directionAngle == -1)
								{
									//Circle
									mGoogleMap.addCircle(new CircleOptions().center(new LatLng(_latitude, _longitude)).radius(distanceMeters));
									mGoogleMap.addMarker(new MarkerOptions().position(new LatLng(_latitude, _longitude)).title(OtherUtilityFunctions.getStringID(activity, "starting_point")));
								}
								else
								{
									//Destination
									mGoogleMap.addCircle(new CircleOptions().center(new LatLng(_targetLatitude, _targetLongitude)).radius(radiusToObjective * 1000));
									mGoogleMap.addMarker(new MarkerOptions().position(new LatLng(_targetLatitude, _targetLongitude)).title("Destination"));
								}
							}

							if(resetGame.getVisibility() == View.GONE)
							{
								resetGame.setVisibility(View.VISIBLE);
							}

							if(directionAngle == -1)
							{
								// Circle goal: straight-line meters from the start, truncated; 512
								// of 500 ends the run.
								int myDistance = (int) UtilityFunctions.measure(_startingLatitude, _startingLongitude, newLoc.getLatitude(), newLoc.getLongitude());
								startGame.setText(myDistance +"/"+ distanceMeters);

								if(myDistance >= distanceMeters)
								{
									// Listening stops before the buttons change, so no later fix
									// overwrites the end text.
									mGoogleMap.setOnMyLocationChangeListener(null);
									setEndGame(startGame, resetGame);
								}
							}
							else
							{
								// Destination goal: meters left to the target; 48 with a 50 m
								// radius ends the run.
								int myDistance = (int)UtilityFunctions.measure(newLoc.getLatitude(), newLoc.getLongitude(), _targetLatitude, _targetLongitude);
								startGame.setText(myDistance + OtherUtilityFunctions.getStringID(activity, "m_to_goal") );

								if(myDistance <= radiusToObjective * 1000)
								{
									mGoogleMap.setOnMyLocationChangeListener(null);
									setEndGame(startGame, resetGame);
								}
							}
						}
					});
				}
			};

			startGame.setOnClickListener(start);

			// After confirmation, reset clears the map and restores the start button for a fresh
			// run.
			resetGame.setOnClickListener(view -> {
				PrefabDialog dialog = new PrefabDialog(activity);

				dialog.setText(OtherUtilityFunctions.getStringID(activity, "reset_coordinates"));
				dialog.setPositiveButton(view1 -> {
					if(mGoogleMap != null)
					{
						mGoogleMap.clear();
						mGoogleMap.setOnMyLocationChangeListener(null);
					}
					mHasDestinationBeenSet = false;
					resetGame.setVisibility(View.GONE);
					startGame.setOnClickListener(start);

					startGame.setText(OtherUtilityFunctions.getStringID(activity, "start_gps"));
					// The next fix becomes the new start and is saved again.
					mStartingPoint = null;
				});
				dialog.setNegativeButton();
				dialog.setCancelable(true);
				dialog.show();
			});

			// Now place the map
			PercentRelativeLayout mapHolder = new PercentRelativeLayout(activity);
			mapHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// A MapView built in code needs its lifecycle forwarded by hand, in create, start and
			// resume order.
			mMapView = new MapViewNoScrollParent(activity);
			mMapView.onCreate(new Bundle());
			mMapView.onStart();
			mMapView.onResume();

			mMapView.getMapAsync(googleMap -> {
				mGoogleMap = googleMap;

				// Reached only inside the branch where both location permissions are granted.
				mGoogleMap.setMyLocationEnabled(true);

				UiSettings ui = mGoogleMap.getUiSettings();

				ui.setZoomControlsEnabled(true);

				Location myLocation = mGoogleMap.getMyLocation();

				if(myLocation == null)
				{
					// Falls back to the last known fix of the best provider, disabled ones
					// included; the result may still be null.
					LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
					Criteria criteria = new Criteria();
					myLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
				}

				if(myLocation != null)
				{
					mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), getZoomLevel(distanceMeters)));
				}

				// Starts tracking as soon as the map is ready, since earlier taps were ignored.
				startGame.callOnClick();
			});

			params = new PercentRelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			info2  = params.getPercentLayoutInfo();
			info2.widthPercent  = 1f;
			info2.heightPercent = 1f;
			mMapView.setLayoutParams(params);
			mapHolder.addView(mMapView);
			bubble.addView(mapHolder);

			UtilityFunctions.setDialogSize(bubble, getRootView().findViewById(R.id.middle_bubble));
		}
		else
		{
			// First time without permission: offer a button that requests it.
			if(ok == null)
			{
				// Ask for permissions (Manifest.permission.ACCESS_FINE_LOCATION)
				ok = new PrefabButton(activity);
				ok.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				ok.setText(OtherUtilityFunctions.getStringID(activity, "permissions_gps"));

				final Button o = ok;

				ok.setOnClickListener(view -> {
					// The handler keeps these arguments so the grant callback can rerun
					// checkPermission with this button, which is then removed.
					GameManager.getInstance().getGameState().getTempGameState().setPermissionHandler(new GPSPermissionHandler(distance, directionAngle, radiusToObjective, mainText, bubble, o, switchClick));
					ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PermissionHandler.GPS_PERMISSIONS);
				});

				bubble.addView(ok);

				UtilityFunctions.setDialogSize(bubble, getRootView().findViewById(R.id.middle_bubble));
			}
			else
			{
				// Permission still not granted
				PrefabDialog dialog = new PrefabDialog(activity);
				dialog.setText(OtherUtilityFunctions.getStringID(activity, "permission_needed"));
				dialog.setPositiveButton();
				dialog.show();
			}
		}
	}

	/**
	 * Turns the start button into a full-width finish button; the level completes only when the
	 * player taps it.
	 */
	private void setEndGame(Button startGame, Button resetGame)
	{
		resetGame.setVisibility(View.GONE);
		PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) startGame.getLayoutParams();
		params.getPercentLayoutInfo().widthPercent = 1;
		startGame.setText(OtherUtilityFunctions.getStringID(startGame.getContext(), "end_gps"));
		startGame.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
		startGame.setOnClickListener(view -> {
			if(isBoss())
			{
				// Saving null means a later retrieveLatLong finds no List, so the next boss
				// attempt gets a new start.
				getSimpleGameActivity().saveValues(null);
			}

			onLevelComplete();
		});
	}

	/**
	 * Builds click mode in the bubble and sets the switch button to offer GPS instead.
	 */
	private void setClickButton(final double distance, final int directionAngle, final double radiusToObjective, final TextView mainText, final LinearLayout bubble, final PrefabButton switchClick)
	{
		if(!isBoss())
		{
			// Turns off swiping during clicking; onGameEnd and checkPermission turn it back on.
			GameManager.getInstance().getGameState().setMainGameSweapableness(false);
		}

		//Input
		Context context             = getRootView().getContext();
		PrefabButtonWithCounters pw = new PrefabButtonWithCounters(context);

		final PrefabButton b = pw.getButton();
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pw.setLayoutParams(params);

		// 0.5 km gives 500 × 10 + 1000 = 6000 clicks; the cast truncates fractional meters.
		final int    totalClicks = (int)(distance * 1000 * CLICKS_PER_METER) + CLICKS_DEFAULT;

		b.setText(OtherUtilityFunctions.getStringID(context, "click_generic"));
		pw.setClicks(totalClicks - mClickCount);

		// Bonus click fractions build up across taps.
		final float[] additionalClicks = new float[]{0};

		b.setOnClickListener(v -> {
			// Saved on every tap, so a restart reads a nonzero count and resumes click mode.
			ClickButton.saveClicksCount(false, ++mClickCount);
			double boost = BoostElement.applyBoostDiff(1, BoostType.getBoost(BoostType.BOOST_ID_CLICKS).getBoostBonus());
			additionalClicks[0] += boost;

			// At most one bonus click is counted per tap: with 0.3 per tap the sums are 0.3, 0.6,
			// 0.9 and 1.2, so the fourth tap counts twice.
			if(additionalClicks[0] >= 1.f)
			{
				ClickButton.saveClicksCount(false, ++mClickCount);
				additionalClicks[0] -= 1.f;
			}

			// Clamped because a bonus click can overshoot the total.
			pw.setClicks(Math.max(0, totalClicks - mClickCount));

			if(mClickCount >= totalClicks)
			{
				// Detached so further taps cannot start the next level twice.
				b.setOnClickListener(null);
				final boolean easy = isEasy();
				ClickButton.clickButtonWaitAndStartNextLevel(b, false, null, getNextRef(), easy, getRootView());
			}
		});

		bubble.addView(pw);

		switchClick.setText(OtherUtilityFunctions.getStringID(context, "gps_option"));
		final boolean[] isOpen = {false};

		switchClick.setOnClickListener(view -> {

			if(isOpen[0])
			{
				return;
			}

			isOpen[0] = true;

			PrefabDialog dialog = new PrefabDialog(context);
			dialog.setText(OtherUtilityFunctions.getStringID(context, "gps_option_dialog"));
			dialog.setCancelable(true);
			dialog.setNegativeButton();
			dialog.setPositiveButton(OtherUtilityFunctions.getStringID(context, "gps_option_validate"), view1 -> {
				// Only the click widget goes; mClickCount keeps its value.
				bubble.removeView(pw);
				switchClick.setOnClickListener(null);

				// A null ok makes this behave as a first call.
				checkPermission(distance, directionAngle, radiusToObjective, mainText, bubble, null, switchClick);
			});

			dialog.setOnDismissListener(view1 -> {
				isOpen[0] = false;
			});

			dialog.show();
		});

		UtilityFunctions.setDialogSize(bubble, getRootView().findViewById(R.id.middle_bubble));
	}

	/**
	 * 250 m gives 15.8 and each doubling zooms out one level, so 1000 m gives 13.8; meters must be
	 * positive.
	 */
	private static float getZoomLevel(int meters)
	{
		return 15.8f - ((float)(Math.log(meters / 250.0) / Math.log(2.0)));
	}

	/**
	 * Bosses read the activity's saved value; others read level data only at max level or on app
	 * load, with max level taking precedence. Returns null when nothing is stored.
	 */
	private static Location retrieveLatLong(final boolean allowApplicationSave, final boolean skipResolver, SimpleGamesActivity simpleGamesActivity)
	{
		List<Double>          values = null;
		final GameState       state   = GameManager.getInstance().getGameState();

		if(allowApplicationSave)
		{
			// Anything that is not a List, such as null, means no saved start.
			Object val = simpleGamesActivity.getSavedValues();

			if(val instanceof List)
			{
				values = (List<Double>) val;
			}
		}
		else
		{
			if(state.isMaxLevel() || skipResolver)
			{
				Map<String, Object> levelData = null;

				if(state.isMaxLevel())
				{
					levelData = state.getLevelDataMaxLevel();
				}
				else if(skipResolver)
				{
					levelData = state.getLevelDataAppOpen();
				}

				if(levelData.containsKey(NAME_DATA))
				{
					values = (List<Double>) levelData.get(NAME_DATA);
				}
			}
		}

		if(values != null)
		{
			// The provider string only labels the Location.
			Location location = new Location("MoveToCoordinates");
			location.setLatitude(values.get(0));
			location.setLongitude(values.get(1));
			return location;
		}

		return null;
	}

	/**
	 * Writes the same [latitude, longitude] layout that retrieveLatLong reads, to the activity for
	 * bosses and to level data otherwise.
	 */
	private static void saveLatLong(final boolean allowApplicationSave, final Location location, SimpleGamesActivity simpleGamesActivity)
	{
		List<Double> values = Arrays.asList(new Double[]{location.getLatitude(), location.getLongitude()});

		if(allowApplicationSave)
		{
			simpleGamesActivity.saveValues(values);
		}
		else
		{
			// A new map holding only this key is passed to saveLevelData.
			Map<String, Object> levelData = new HashMap<>();
			levelData.put(NAME_DATA, values);
			GameManager.getInstance().getGameState().saveLevelData(levelData);
		}
	}

	/**
	 * Holds checkPermission's arguments until the permission result arrives, then reruns it with
	 * them.
	 */
	public class GPSPermissionHandler extends PermissionHandler
	{
		private final double   mDistance;
		private final int      mDirectionAngle;
		private final double   mRadiusToObjective;
		private final TextView mMainText;
		private final LinearLayout mBubble;
		private final Button   mGrantPermission;
		private final PrefabButton mSwitchClick;

		public GPSPermissionHandler(final double distance, final int directionAngle, final double radiusToObjective, final TextView mainText, final LinearLayout bubble, final Button grantPermission, final PrefabButton switchClick)
		{
			mDistance = distance;
			mDirectionAngle = directionAngle;
			mRadiusToObjective = radiusToObjective;
			mMainText = mainText;
			mBubble = bubble;
			mGrantPermission = grantPermission;
			mSwitchClick = switchClick;
		}

		@Override
		public void permissionGranted()
		{
			checkPermission(mDistance, mDirectionAngle, mRadiusToObjective, mMainText, mBubble, mGrantPermission, mSwitchClick);
		}
	}
}

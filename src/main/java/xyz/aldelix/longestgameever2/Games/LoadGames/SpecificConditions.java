package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.online_related.TimeHelper;

/**
 * This class is used to load a type of game devoted to ask the user to do something in specific conditions (like charging or something).
 */
public class SpecificConditions extends Game
{
	/**
	 * Stays -1 until the first battery broadcast arrives, so a check made before that fails any
	 * range that starts at 0 or above.
	 */
	private int mBatteryLevel = -1;
	private BroadcastReceiver mBatInfoReceiver;
	/** Set while a check runs, and kept set once the level is completed. */
	private final AtomicBoolean mChecking = new AtomicBoolean(false);

	@Override
	public void startGame()
	{
		removeResetButton();
		final Activity activity = this.getActivity();

		/* Look at the arguments */
		final String[] args = this.getArgs().split("##");
		// args holds [0] a battery range "low-top", or empty to skip it; [1] the allowed days,
		// like "Mo-We-Su"; [2..] time ranges "HHMM-HHMM". Time is checked whenever a second part
		// exists.
		final boolean checkBattery = !args[0].isEmpty();
		final boolean checkTime = args.length > 1;

		/* Set up the text */
		String[] texts = this.getText().split("##");
		// Exactly two parts are expected: the main text, then the button label.
		if (texts.length != 2) throw new IllegalArgumentException("There should be at 2 text arguments for the " +
				"specificConditions game and there was " + texts.length);

		final TextView main_text = this.getRootView().findViewById(R.id.main_text);
		final LinearLayout bubble = this.getRootView().findViewById(R.id.bubble);

		// Posted so the bubble has been laid out and getWidth() returns its real width.
		bubble.post(() -> setTextForMainText(texts[0], main_text, bubble.getWidth()));

		/* Make the button */
		PrefabButton button = new PrefabButton(activity);
		button.setText(texts[1]);
		button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bubble.addView(button);

		/* Create the receiver if needed*/
		if (checkBattery)
		{
			this.mBatInfoReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// The raw EXTRA_LEVEL value is compared as-is with the range; no scale is
					// applied.
					SpecificConditions.this.mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				}
			};

			final IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Unregistered in onGameEnd.
			activity.registerReceiver(this.mBatInfoReceiver, batteryFilter);
		}

		/* Set up click listener */
		button.setOnClickListener(v -> new Thread(() ->
		{
			if (!this.mChecking.compareAndSet(false, true)) return;
			// Runs off the UI thread because the timestamp call can block until it times out. The
			// dialog is posted back with runOnUiThread.
			StringBuilder errorMessage = new StringBuilder(400);

			boolean passedBattery = !checkBattery;
			if (checkBattery)
			{
				/* Get expected levels */
				final List<Integer> levels = Stream.of(args[0].split("-")).map(Integer::valueOf).collect(Collectors.toList());
				// Both bounds are inclusive, so "80-100" passes 80 through 100. A range without
				// '-' throws here.
				final int low = levels.get(0);
				final int top = levels.get(1);
				int batLevel = SpecificConditions.this.mBatteryLevel;
				passedBattery = batLevel >= low && batLevel <= top;

				//Return the correct error message with battery level
				if (!passedBattery)
				{
					if (low == top) errorMessage.append(OtherUtilityFunctions.getStringID(activity, "specific_battery_one",
							String.valueOf(batLevel), String.valueOf(low)));
					else errorMessage.append(OtherUtilityFunctions.getStringID(activity, "specific_battery_range",
							String.valueOf(batLevel), String.valueOf(low), String.valueOf(top)));
				}
			}

			boolean passedTime = !checkTime;
			if (checkTime)
			{
				/* Get time */
				long utc = 0;
				try
				{
					// On interruption or execution failure utc stays 0, so the day and hour are
					// taken from epoch time 0.
					utc = TimeHelper.getTimeStamper().getTimeStampMillis();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				} catch (ExecutionException e)
				{
					e.printStackTrace();
				} catch (TimeoutException e)
				{
					TimeHelper.noInternetRetryDialog(null, activity);
					this.mChecking.set(false);
					// Only the retry dialog is shown: no message and no level completion.
					return; //Return before executing the rest
				}
				final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("CET"), Locale.FRANCE);
				calendar.setTimeInMillis(utc);

				// DAY_OF_WEEK numbering does not depend on the FRANCE locale.
				final int day = calendar.get(Calendar.DAY_OF_WEEK); //Sunday 1 Saturday 7
				// 14:05 gives 1405.
				final int time = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE); //time in HHMM format

				/* Get available days */
				Set<Integer> days = new HashSet<>();
				final String[] allDays = args[1].split("-");
				for (String daySample : allDays)
				{
					days.add(dayToNumber(daySample));
				}

				/* Evaluate if time is correct */
				if (days.contains(day))
					for (int i = 2; i < args.length; ++i)
					{
						final String[] times = args[i].split("-");
						// Both bounds are inclusive. A range whose start is greater than its end,
						// such as "2200-0200", never matches. With no range after args[1], the
						// time check always fails.
						if (Integer.parseInt(times[0]) <= time && Integer.parseInt(times[1]) >= time)
						{
							passedTime = true;
							break;
						}
					}

				//Return the correct error message with time
				if (!passedTime)
				{
					// Leaves a blank line between the battery message and the time message.
					if (!passedBattery) errorMessage.append("\n\n");
					errorMessage.append(OtherUtilityFunctions.getStringID(activity, "specific_time_message1"));

					//List time
					for (int i = 2; i < args.length; ++i)
					{
						errorMessage.append('\n');
						// Turns "0800-1200" into "08:00-12:00" by taking chars 0-2, then ':',
						// chars 2-7, ':', and the rest.
						errorMessage.append(args[i], 0, 2);
						errorMessage.append(':');
						errorMessage.append(args[i], 2, 7);
						errorMessage.append(':');
						errorMessage.append(args[i].substring(7));
						errorMessage.append(" CET");
					}

					errorMessage.append(OtherUtilityFunctions.getStringID(activity, "specific_time_message2"));

					//List days, from Monday to Sunday
					int i = 2;
					int dayNumber;
					do
					{
						// Visits 2..7 (Monday to Saturday), then 8 % 8 = 0, which is never in the
						// set, then 1 (Sunday), which ends the loop.
						dayNumber = i % 8;
						if (days.contains(dayNumber))
						{
							errorMessage.append('\n');
							errorMessage.append(numberToDay(dayNumber, activity));
						}
						i = dayNumber + 1;
					} while (dayNumber != 1);

					errorMessage.append(OtherUtilityFunctions.getStringID(activity, "specific_time_message3"));
					// Adding 10000 keeps five digits, so the hour keeps its leading zero: 9:05
					// gives "10905", hence "09" and "05".
					final String dateString = "" + (calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE) + 10000);

					//The current time
					errorMessage.append('\n');
					errorMessage.append(numberToDay(day, activity));
					errorMessage.append(' ');
					errorMessage.append(dateString, 1, 3);
					errorMessage.append(':');
					errorMessage.append(dateString, 3, 5);

					errorMessage.append(OtherUtilityFunctions.getStringID(activity, "specific_time_message4"));
				}
			}

			if (!passedBattery || !passedTime)
			{
				/* Show error message */
				this.mChecking.set(false);
				activity.runOnUiThread(() ->
				{
					PrefabDialog dialog = new PrefabDialog(activity);
					dialog.setText(errorMessage.toString());
					dialog.setPositiveButton();
					dialog.setCancelable(true);
					dialog.show();
				});
			} else this.onLevelComplete(); // Level completed
		}).start());

		UtilityFunctions.setDialogSize(bubble, this.getRootView().findViewById(R.id.middle_bubble));
	}

	@Override
	public void onGameEnd()
	{
		super.onGameEnd();
		if (this.mBatInfoReceiver != null) //unregister the receiver
		{
			// Cleared so that a second call does not unregister twice, which throws.
			this.getActivity().unregisterReceiver(this.mBatInfoReceiver);
			this.mBatInfoReceiver = null;
		}

	}

	/**
	 * Convert a day of the network date format to java date format
	 *
	 * @param day The day in network format
	 * @return The day in java format (between 1 and 7; Sunday being 1 and Saturday 7)
	 */
	private static int dayToNumber(final String day)
	{
		// Only two-letter codes are accepted. Any other code throws inside the click thread.
		switch (day)
		{
			case "Mo":
				return Calendar.MONDAY;
			case "Tu":
				return Calendar.TUESDAY;
			case "We":
				return Calendar.WEDNESDAY;
			case "Th":
				return Calendar.THURSDAY;
			case "Fr":
				return Calendar.FRIDAY;
			case "Sa":
				return Calendar.SATURDAY;
			case "Su":
				return Calendar.SUNDAY;
			default:
				throw new IllegalArgumentException("The day " + day + " is not supported.");
		}
	}

	/**
	 * Convert a day of the java date format to a language translated day text
	 *
	 * @param day     The day in java format (between 1 and 7; Sunday being 1 and Saturday 7)
	 * @param context The context of the activity
	 * @return The translated day
	 */
	private static String numberToDay(final int day, final Context context)
	{
		switch (day)
		{
			case Calendar.SUNDAY:
				return OtherUtilityFunctions.getStringID(context, "sunday");
			case Calendar.MONDAY:
				return OtherUtilityFunctions.getStringID(context, "monday");
			case Calendar.TUESDAY:
				return OtherUtilityFunctions.getStringID(context, "tuesday");
			case Calendar.WEDNESDAY:
				return OtherUtilityFunctions.getStringID(context, "wednesday");
			case Calendar.THURSDAY:
				return OtherUtilityFunctions.getStringID(context, "thursday");
			case Calendar.FRIDAY:
				return OtherUtilityFunctions.getStringID(context, "friday");
			case Calendar.SATURDAY:
				return OtherUtilityFunctions.getStringID(context, "saturday");
			default:
				throw new IllegalArgumentException("The day " + day + " is not supported.");
		}
	}
}

/*
 * Provides a clock based on network time. The first call to getTimeStampMillis fetches the time
 * over SNTP in an AsyncTask; a Timer then advances that online value by 10 seconds per tick, and
 * local elapsed time fills the gap between ticks. If the local clock jumps by more than the
 * allowed slack, the cached time is dropped and fetched again on demand. A single shared instance,
 * reached through getTimeStamper, holds this state. Static helpers derive the CET day key and time
 * to the next day, format a duration in seconds, and show a retry dialog on the UI thread.
 */
package xyz.aldelix.longestgameever2.online_related;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.SntpClient;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;

public class TimeHelper {
    public static final int TIMEOUT = 3000; //3 seconds
    public static final long UNDEFINED = -1;

    private static TimeHelper ONLINE_DATE = null;
    /**
     * Day suffix per language, appended by timestampFormat after the day count.
     */
    private static final Map<GameManager.Language, String> DAY_FORMAT = Map.ofEntries(
            Map.entry(GameManager.Language.ENGLISH, "d"),
            Map.entry(GameManager.Language.FRENCH, "j"),
            Map.entry(GameManager.Language.SPANISH, "d")
    );
    private static final int INTERVAL = 10000;

    private Timer mTimer;
    /**
     * Online time as of the last tick. UNDEFINED means no fetch has succeeded yet or the cache was
     * reset.
     */
    private long mLastTimeStampOnline = UNDEFINED;
    /**
     * Online minus local time, measured when the fetch succeeded.
     */
    private long mDiffOnlineLocal = UNDEFINED;

    private TimeHelper() {
    }

    public static TimeHelper getTimeStamper() {
        if (ONLINE_DATE == null) ONLINE_DATE = new TimeHelper();
        return ONLINE_DATE;
    }

    /**
     * Get a timestamp from server or just from lastTimeStampOnline + lastAppTimeStamp
     * If it fails, throws a timeoutexception.
     * The result is in milliseconds
     */
    public long getTimeStampMillis() throws InterruptedException, ExecutionException, TimeoutException {
        // Holding the monitor stops concurrent callers from starting parallel fetches, and the
        // recursive call after a reset re-enters the same lock.
        synchronized (this) {
            if (mLastTimeStampOnline == UNDEFINED) {
                TimeStampAsynch asynch_request = new TimeStampAsynch();
                asynch_request.execute();

                // Blocks the calling thread for up to TIMEOUT ms, and get throws TimeoutException
                // if the task has not finished by then.
                long requestedTimeStamp = asynch_request.get(TIMEOUT, TimeUnit.MILLISECONDS);

                if (requestedTimeStamp == UNDEFINED) throw new TimeoutException("Not connected to internet");

                mLastTimeStampOnline = requestedTimeStamp;
                long currentTimeStamp = System.currentTimeMillis();

                mDiffOnlineLocal = mLastTimeStampOnline - currentTimeStamp;

                mTimer  = new Timer();
                // A single-element array so that the anonymous TimerTask can update the captured
                // value.
                final long[] previousTime = {currentTimeStamp};

                mTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        long currentTime = System.currentTimeMillis();
                        // Each tick expects about INTERVAL ms of local time since the previous
                        // one. A deviation over 1000 ms, such as 12000 ms elapsed, counts as a
                        // clock change and drops the cache.
                        if (Math.abs(currentTime -  INTERVAL - previousTime[0]) > 1000) {
                            resetTimeStamp();
                        }
                        else {
                            previousTime[0] = currentTime;
                            // Advancing by exactly INTERVAL keeps the online value moving without
                            // reading the local clock into it.
                            mLastTimeStampOnline += INTERVAL;
                        }
                    }
                }, INTERVAL, INTERVAL);

                return requestedTimeStamp;
            }
            else {
                // Subtracting mDiffOnlineLocal from mLastTimeStampOnline gives the local time of
                // the last tick, so this is the local time elapsed since that tick. Example:
                // fetching 1,000,000 at local 400,000 gives a diff of 600,000; after one tick the
                // online value is 1,010,000, and at local 415,000 the difference is 5,000, so
                // 1,015,000 is returned.
                long diffFromOnline = Math.abs(mLastTimeStampOnline - System.currentTimeMillis() - mDiffOnlineLocal);
                // Up to INTERVAL + 500 ms is accepted because the next tick may not have run yet.
                if (diffFromOnline > INTERVAL + 500) {
                    //Offline clock was changed, we restart from beginning
                    resetTimeStamp();
                    return getTimeStampMillis();
                }
                else {
                    return mLastTimeStampOnline + diffFromOnline;
                }
            }
        }
    }

    /**
     * Stops the tick task and empties the cache so the next call fetches again. mTimer must be
     * non-null when this runs.
     */
    private void resetTimeStamp() {
        mTimer.cancel();
        mTimer.purge();
        mTimer = null;
        mLastTimeStampOnline = UNDEFINED;
    }

    private static class TimeStampAsynch extends AsyncTask<Void, Void, Long> {

        @Override
        protected Long doInBackground(Void... args) {
            SntpClient nc = new SntpClient();
            // Tries a primary server and then a fallback, each with a 1400 ms request limit, and
            // either can be overridden through system properties. Returning UNDEFINED signals that
            // both failed.
            if (nc.requestTime(System.getProperty("ntp.server1", "time1.google.com"), 1400) && nc.getNtpTime() != UNDEFINED)
                return nc.getNtpTime();
            else if (nc.requestTime(System.getProperty("ntp.server2", "pool.ntp.org"), 1400) && nc.getNtpTime() != UNDEFINED)
                return nc.getNtpTime();
            return UNDEFINED;
        }
    }

    public static void noInternetRetryDialog(View.OnClickListener clickListener, Context context) {
        ViewUtilityFunctions.getActivity(context).runOnUiThread(() -> {
                    PrefabDialog noInternetDialog = new PrefabDialog(context);
                    // Back-press dismissal is disabled, so the caller's retry listener is the only
                    // exit the dialog sets up.
                    noInternetDialog.setCancelable(false);
                    noInternetDialog.setText(OtherUtilityFunctions.getStringID(context, "failed_save"));
                    noInternetDialog.setPositiveButton(OtherUtilityFunctions.getStringID(context, "retry"), clickListener);
                    noInternetDialog.show();
                }
        );
    }

    /**
     * Return an (int) that represent the amount of time in milliseconds to the upcoming day in CET
     */
    public static int timeUntilNextDay(long mSecondsFrom1970) {
        // Uses only the hour and minute, so the seconds within the current minute are not
        // subtracted. For example, 22:30 CET gives 1000 * (86400 - 79200 - 1800) = 5,400,000 ms.
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("CET"), Locale.FRANCE);
        calendar.setTimeInMillis(mSecondsFrom1970);
        return (int) (1000 * (86400 - 3600 * calendar.get(Calendar.HOUR_OF_DAY) - 60 * calendar.get(Calendar.MINUTE)));
    }

    /**
     * Return an (int) that countains yyyymmdd encoded as one int
     */
    public static int getDate(long mSecondsFrom1970) {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("CET"), Locale.FRANCE);
        calendar.setTimeInMillis(mSecondsFrom1970);
        // Calendar.MONTH is zero-based, hence the + 1. Month index 2 and day 5 add 305 to year *
        // 10000.
        return calendar.get(Calendar.YEAR) * 10000 + (1 + calendar.get(Calendar.MONTH)) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static String timestampFormat(int remainingTimeSeconds) {
        // Shows at most two units: the largest non-zero unit, then the next one zero-padded if it
        // applies. For example, 90061 gives "1d 01h", 3725 gives "1h 02m", 125 gives "2m 05s", and
        // 172800 gives "2d".
        int day = remainingTimeSeconds / 86400;
        int hours = remainingTimeSeconds % 86400 / 3600;
        int minutes = remainingTimeSeconds % 3600 / 60;
        int seconds = remainingTimeSeconds % 60;


        StringBuilder timestampFormat = new StringBuilder();
        if (day > 0) {
            timestampFormat.append(day).append(DAY_FORMAT.get(GameManager.getLanguage()));
        }

        if (hours > 0 && day > 0) {
            timestampFormat.append(" ").append(String.format(Locale.FRANCE, "%02d", hours)).append("h");
        } else if (hours > 0) {
            timestampFormat.append(hours).append("h");
        }

        if (day == 0 && hours > 0) {
            timestampFormat.append(" ").append(String.format(Locale.FRANCE, "%02d", minutes)).append("m");
        } else if (day == 0 && hours == 0) {
            timestampFormat.append(minutes).append("m");
        }

        if (day == 0 && hours == 0 && minutes > 0) {
            timestampFormat.append(" ").append(String.format(Locale.FRANCE, "%02d", seconds)).append("s");
        } else if (day == 0 && hours == 0 && minutes == 0) {
            timestampFormat.append(seconds).append("s");
        }

        return timestampFormat.toString();
    }
}

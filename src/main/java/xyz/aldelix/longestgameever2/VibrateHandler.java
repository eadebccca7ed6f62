/*
 * Turns a "@vibrate[on,off]" marker in display text into a vibration task: getVibrateEffect
 * returns the text with the first marker removed, a Runnable driving the device vibrator, and that
 * vibrator. Times are in seconds.
 */
package xyz.aldelix.longestgameever2;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import xyz.aldelix.longestgameever2.home.Pair;

public class VibrateHandler {

    private static final String VIBRATE = "@vibrate";

    public static boolean hasVibrations(String display) {
        return display.contains(VIBRATE);
    }

    /**
     * Expects the marker to be present, so check hasVibrations first. For "Go@vibrate[0.5,1]" the
     * block is "0.5,1", the text becomes "Go", and the Runnable repeats 500 ms of vibration every
     * 1500 ms; with one argument or an off time of 0 it vibrates once.
     */
    public static Pair<String, Pair<Runnable, Vibrator>> getVibrateEffect(String display) {
        final int vibrateIndex = display.indexOf(VIBRATE);
        final int startBlock = vibrateIndex + VIBRATE.length() + 1; // +1 is for the '['
        final int endBlock = display.indexOf(']', vibrateIndex);
        final String block = display.substring(startBlock, endBlock); // exclude the ']'
        final String fullBlockExp = VIBRATE + "\\[[^]]*]";
        final String res = display.replaceFirst(fullBlockExp, "");
        final String[] args = block.split(",");
        final double timeOn = Double.valueOf(args[0]);
        final double timeOff = (args.length == 1) ? 0 : Double.valueOf(args[1]);
        final Vibrator vibrator = (Vibrator) GameManager.getInstance().getGameState().getContext()
                .getSystemService(Context.VIBRATOR_SERVICE);
        final Runnable r;
        if (timeOff == 0) {
            r = () -> {
                final long timeToSleep = (long) (timeOn * 1000);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // 255 is the maximum amplitude.
                    vibrator.vibrate(VibrationEffect.createOneShot(timeToSleep, 255));
                } else {
                    vibrator.vibrate(timeToSleep);
                }
            };
        } else {
            final double time = timeOff;
            r = () -> {
                try {
                    while (true) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // -1 is VibrationEffect.DEFAULT_AMPLITUDE.
                            vibrator.vibrate(VibrationEffect.createOneShot((long) (1000 * timeOn), -1));
                        } else {
                            vibrator.vibrate((long) (1000 * timeOn));
                        }
                        // Sleeps for on plus off time because vibrate returns immediately;
                        // interrupting the thread is the only way out of the loop.
                        Thread.sleep((long) ((timeOn + time) * 1000));
                    }
                } catch (InterruptedException e) {
                    Log.d("Vibrations", "Vibrations interrupted!");
                }
            };
        }
        return new Pair<>(res, new Pair<>(r, vibrator));
    }

    public static void cancelVibrations() {
        ((Vibrator) GameManager.getInstance().getGameState().getContext()
                .getSystemService(Context.VIBRATOR_SERVICE)).cancel();
    }
}

/*
 * Static helpers: getStringID looks strings up in the language chosen in GameManager rather than
 * the device's, and the others read the screen size and the user's country, or build a SoundPool
 * for game sounds.
 */
package xyz.aldelix.longestgameever2;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class OtherUtilityFunctions {

    private static final int MAX_SOUND_STREAMS = 5;

    /**
     * The string resource named key, in GameManager's language. With args it is formatted
     * (placeholders %1$s, %2$s...); without, the raw text is returned. "continue" is a Java keyword,
     * which aapt refuses as a resource name, so its text is stored as "continue_".
     */
    public static String getStringID(Context context, String key, String... args) {
        if (key.equals("continue"))
            key = "continue_";
        // A copy, so the app's own resources keep their configuration; only the new context sees
        // the chosen locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(GameManager.getLanguageShortString()));
        Resources resources = context.createConfigurationContext(configuration).getResources();
        // getIdentifier gives 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        String text = resources.getString(resources.getIdentifier(key, "string", context.getPackageName()));
        // A text "%1$s left" with the argument "3" gives "3 left"; the format uses the default
        // locale.
        return args.length == 0 ? text : String.format(text, (Object[]) args);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Lower-case ISO country code: the SIM's, else the device locale's.
     */
    public static String getUserCountry(Context context) {
        String country = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
        // getSimCountryIso is empty without a SIM, and the locale's country is used then.
        if (country == null || country.isEmpty())
            country = Locale.getDefault().getCountry();
        return country.toLowerCase(Locale.ROOT);
    }

    public static SoundPool createSoundPool() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // At most 5 sounds play at once.
        return new SoundPool.Builder().setMaxStreams(MAX_SOUND_STREAMS).setAudioAttributes(attributes).build();
    }
}

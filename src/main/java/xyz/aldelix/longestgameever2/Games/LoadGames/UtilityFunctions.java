/*
 * Holds shared helpers for the game screens: a per-language word list read from the app assets,
 * placeholder substitution in game texts, answer normalisation, view sizing, GPS checks,
 * geographic maths, random numbers, MD5 hashing and an HTML image loader. The word list has its
 * own order of calls: openDictionary fills a static set that isScrabble needs, and closeDictionary
 * drops it. evalText reads player data from the GameState of GameManager and may draw fresh random
 * words through getRandomScrabble, then stores them back into that state. ImageGetter reads widths
 * from an HTML source string when it is built, then uses them up one per image it loads.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import pl.droidsonroids.gif.GifDrawable;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.LevelLoader;
import xyz.aldelix.longestgameever2.home.Pair;

public class UtilityFunctions {
    private static final String REF_PSEUDO = "@pseudo";
    private static final String REF_NAME = "@name";
    private static final String PLAYER_RANK = "@playerRank";
    private static final String PLAYER_MAX_LEVEL = "@playerLevel";
    private static final String PLAYER_NB_ACHIEVEMENTS = "@playerNbAchievements";
    public static final int COUNTDOWN_TO_START_CLICK_RACE = 3000;
    public static final int SAFETY_DISPLAY_MARGIN_COUNTDOWN = 50;

    // @randomword
    private static final Pattern RANDOM_WORD = Pattern.compile("@randomWord\\[[0-9]](.|\n|\r)*");
    private static final int RANDOM_WORD_LENGTH = 14; // @randomWord[i]
    private static final int INDEX_OF_RANDOM_WORD_INDEX = 12;

    /**
     * Static set of every line of the current language's word list; null until openDictionary runs
     * and again after closeDictionary.
     */
    private static Set<String> DICTIONARY;

    /**
     * FRENCH gives "mots_scrabble_fr.txt", ENGLISH gives "mots_scrabble_an.txt", and any other
     * language falls through to the "es" file.
     */
    private static String getFileNameForDictionary() {
        String lg;
        switch (GameManager.getLanguage()) {
            case FRENCH:
                lg = "fr";
                break;
            case ENGLISH:
                lg = "an";
                break;
            default:
                lg = "es";
                break;
        }
        return "mots_scrabble_" + lg + ".txt";
    }

    /**
     * Loads the list only once: a non-null set returns at once, so a later language change is not
     * picked up until closeDictionary has been called.
     */
    public static void openDictionary(Context context) {
        if (DICTIONARY != null) {
            return;
        }
        // The set is assigned before reading, so if an IOException happens it stays non-null with
        // only the lines read so far, and later calls do not retry.
        DICTIONARY = new HashSet<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(
                            context.getAssets().open(getFileNameForDictionary())));
            String line;
            while ((line = reader.readLine()) != null) {
                DICTIONARY.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    public static void closeDictionary() {
        DICTIONARY = null;
    }

    /**
     * Throws IllegalStateException unless openDictionary has run since the last closeDictionary.
     */
    public static boolean isScrabble(String word) {
        if (DICTIONARY == null) {
            throw new IllegalStateException("You must open dictionary of scrabble words first!");
        }
        // The word is upper-cased with French locale rules before lookup, while the stored lines
        // are kept exactly as read.
        return DICTIONARY.contains(word.toUpperCase(Locale.FRANCE));
    }

    /**
     * Used only as the exclusive upper bound for the random line index in getRandomScrabble.
     */
    private static final int WORD_COUNT_FR = 130557;
    private static final int WORD_COUNT_EN = 186029;
    private static final int WORD_COUNT_ES = 145765;

    /**
     * Does not need the static set: it reopens the asset on each call and walks it line by line.
     */
    public static String getRandomScrabble(Context context) {
        int wordCount;
        switch (GameManager.getLanguage()) {
            case FRENCH:
                wordCount = WORD_COUNT_FR;
                break;
            case ENGLISH:
                wordCount = WORD_COUNT_EN;
                break;
            default:
                wordCount = WORD_COUNT_ES;
                break;
        }
        // Picks a line index in [0, wordCount); for French that is 0 to 130556.
        int word_number = (new Random()).nextInt(wordCount);
        String word = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(
                            context.getAssets().open(getFileNameForDictionary())));
            // Skips word_number lines so that the next readLine returns the chosen line; the
            // result is null if the file ends first or an IOException is caught.
            for (int i = 0; i < word_number; ++i) {
                reader.readLine();
            }
            word = reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return word;
    }

    /**
     * Rounds half up at the given number of decimals, for example roundDouble(3.14159, 2) gives
     * round(314.159) = 314, then 314 / 100 = 3.14.
     */
    public static double roundDouble(double d, int digits) {
        double factor = Math.pow(10, digits);
        return Math.round(factor * d) / factor;
    }

    public static String evalText(String text, Context context) {
        return evalText(text, context, false, false);
    }

    public static String evalText(String text, Context context, boolean level, boolean achievement) {
        GameState gs = GameManager.getInstance().getGameState();
        Map<Character, String> maxLevel = new HashMap<>();
        List<String> addNewRandomWords = new ArrayList<>();

        // Add special words
        if (level || achievement) {
            List<String> words;

            // Without either flag the map starts empty, so each new digit draws a fresh word,
            // while a digit used again in the same text gets the same word.
            if (level) // Get random words for good
                words = gs.getRandomWordsMaxLevel();
            else
                words = gs.getRandomWordsAppOpen();

            // Index each stored word by its digit
            for (int i = 0; i < words.size(); ++i) {
                // The stored word at list position i is keyed by the digit character i, so '0' is
                // the first word.
                maxLevel.put((char) ('0' + i), words.get(i));
            }
        }

        // Eval text
        StringBuilder newText = new StringBuilder(text);
        // Search position in newText, which changes length as placeholders are replaced.
        int cur = 0;

        // After a replacement cur is not advanced, so the next search starts at the beginning of
        // the inserted value; only an unmatched '@' moves cur forward by one.
        while ((cur = newText.indexOf("@", cur)) != -1) {

            // Takes at most 21 characters, the length of the longest placeholder, clipped at the
            // end of the text.
            int startPlusLength = Math.min(cur + PLAYER_NB_ACHIEVEMENTS.length(), newText.length());
            String hypotheticalRef = newText.substring(
                    cur, startPlusLength);

            // The contains test also ensures the window is long enough for the substring call; the
            // prefix test then requires the placeholder to start exactly at cur.
            if (hypotheticalRef.contains(REF_PSEUDO) && hypotheticalRef.substring(0, REF_PSEUDO.length()).equals(REF_PSEUDO)) {
                newText.replace(cur, cur + REF_PSEUDO.length(), gs.getPseudo());
            } else if (hypotheticalRef.contains(REF_NAME) && hypotheticalRef.substring(0, REF_NAME.length()).equals(REF_NAME)) {
                newText.replace(cur, cur + REF_NAME.length(), gs.getName());
            } else if (hypotheticalRef.contains(PLAYER_RANK) && hypotheticalRef.substring(0, PLAYER_RANK.length()).equals(PLAYER_RANK)) {
                newText.replace(cur, cur + PLAYER_RANK.length(), gs.getRank() + "");
            } else if (hypotheticalRef.contains(PLAYER_MAX_LEVEL) && hypotheticalRef.substring(0, PLAYER_MAX_LEVEL.length()).equals(PLAYER_MAX_LEVEL)) {
                int l1 = LevelLoader.getLevelFromRef(gs.getMaxLevelRef(true), context);
                int l2 = LevelLoader.getLevelFromRef(gs.getMaxLevelRef(false), context);
                newText.replace(cur, cur + PLAYER_MAX_LEVEL.length(), Math.max(l1, l2) + "");
            } else if (hypotheticalRef.contains(PLAYER_NB_ACHIEVEMENTS) && hypotheticalRef.substring(0, PLAYER_NB_ACHIEVEMENTS.length()).equals(PLAYER_NB_ACHIEVEMENTS)) {
                newText.replace(cur, cur + PLAYER_NB_ACHIEVEMENTS.length(), gs.getAchievementManager().getNumberOfAchievementUnlocked() + "");
            } else if (RANDOM_WORD.matcher(hypotheticalRef).matches()) {
                // For random words
                char index = hypotheticalRef.charAt(INDEX_OF_RANDOM_WORD_INDEX);

                // Digits already in the map, whether stored or drawn earlier in this call, reuse
                // the same word.
                if (maxLevel.containsKey(index)) {
                    newText.replace(cur, cur + RANDOM_WORD_LENGTH, maxLevel.get(index));
                } else {
                    // A new word is remembered under its digit for the rest of this call and
                    // collected so it can be saved afterwards.
                    String word = getRandomScrabble(context);
                    addNewRandomWords.add(word);
                    maxLevel.put(index, word);
                    newText.replace(cur, cur + RANDOM_WORD_LENGTH, word);
                }
            } else {
                // Not a known placeholder: the '@' is kept and the search moves past it.
                ++cur;
                continue;
            }
        }

        // Add random words to game state
        if (!addNewRandomWords.isEmpty()) {
            // Saved only when new words were drawn, so texts that reuse stored words leave the
            // game state untouched.
            gs.saveRandomWords(addNewRandomWords);
        }
        return newText.toString();
    }

    public static String evalTextForHtml(String text) {
        return text.replaceAll("\n", "<br />");
    }

    /**
     * Normalises an answer for comparison, for example "Éléphant rose!" becomes "elephantrose".
     */
    public static String evalAnswer(String answer) {
        if (answer == null) return null;

        // Lower-casing first means accented capitals such as 'É' reach the accent checks below as
        // 'é'.
        StringBuilder answerBuilder = new StringBuilder(answer.toLowerCase(Locale.FRANCE));
        StringBuilder newAnswer = new StringBuilder();

        // Formater la réponse, enlever les accents et les espaces
        int size = answerBuilder.length();
        for (int i = 0; i < size; ++i) {
            char c = answerBuilder.charAt(i);

            // Any character outside a-z, 0-9 and the listed accented letters, including spaces and
            // punctuation, is dropped.
            if (('a' <= c && c <= 'z') || ('0' <= c && c <= '9')) {
                newAnswer.append(c);
            } else if (c == 'à' || c == 'â' || c == 'ä') {
                newAnswer.append('a');
            } else if (c == 'é' || c == 'è' || c == 'ê' || c == 'ë') {
                newAnswer.append('e');
            } else if (c == 'ï' || c == 'î' || c == 'ì') {
                newAnswer.append('i');
            } else if (c == 'ù' || c == 'û' || c == 'ü') {
                newAnswer.append('u');
            } else if (c == 'ç') {
                newAnswer.append('c');
            } else if (c == 'ô' || c == 'ö') {
                newAnswer.append('o');
            }
        }

        return newAnswer.toString();
    }

    public static void setDialogSize(LinearLayout answerWrapper, ScrollView scrollView) {
        ViewGroup.LayoutParams params2 = scrollView.getLayoutParams();
        // Changes the height field of the current LayoutParams object in place; setLayoutParams is
        // not called.
        params2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        answerWrapper.startAnimation(LevelLoader.FADEIN);
        // Visibility is set in a posted runnable, so it changes on a later pass of the UI thread
        // after the fade-in has started.
        answerWrapper.post(() -> answerWrapper.setVisibility(View.VISIBLE));
    }

    /**
     * Returns a new LinearLayout holding the view followed by a 1x1 pixel blank View; the caller
     * adds the box, not the view.
     */
    public static View putInsideBox(View view) {
        LinearLayout box = new LinearLayout(view.getContext());
        box.addView(view);
        View block = new View(view.getContext());
        block.setLayoutParams(new LinearLayout.LayoutParams(1, 1));
        box.addView(block);
        return box;
    }

    public static void setEditTextSize(LinearLayout wrapper, EditText editText, Button button) {
        // Posted so that the widths are read after layout; before layout getWidth returns 0.
        button.post(() -> {
            ViewGroup.LayoutParams params1 = editText.getLayoutParams();
            int width = button.getWidth();
            Log.d("sizeQuestion", "buttonEditting " + width);
            // The space left beside the button is split: 5% becomes the right margin and 95% the
            // EditText width, for example wrapper 1000 and button 200 give 800, so margin 40 and
            // width 760.
            width = wrapper.getWidth() - width;
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) params1;
            lp.rightMargin = (int) (width * 0.05F);
            params1.width = (int) (width * 0.95F);
        });
    }

    /**
     * Returns true only if the system settings package is installed and declares an exported
     * receiver with the settings widget provider class name.
     */
    public static boolean canToggleGPS(Context context) {
        PackageManager pacman = context.getPackageManager();
        PackageInfo pacInfo = null;

        try {
            pacInfo = pacman.getPackageInfo("com.android.settings", PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            return false; //package not found
        }

        if (pacInfo != null) {
            for (ActivityInfo actInfo : pacInfo.receivers) {
                //test if recevier is exported. if so, we can toggle GPS.
                if (actInfo.name.equals("com.android.settings.widget.SettingsAppWidgetProvider") && actInfo.exported) {
                    return true;
                }
            }
        }

        return false; //default
    }

    public static boolean isGPSOn(Context context) {
        String provider = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // The setting holds the allowed location providers as one string, so this is a substring
        // test for "gps".
        return provider.contains("gps");
    }

    /**
     * Earth radius in kilometres, used by getDestinationWithBearing.
     */
    private static final double EARTH_RADIUS = 6378.137; // Earth radius in km

    /**
     * Haversine great-circle distance between two points given in degrees, returned in metres.
     */
    public static double measure(double lat1, double lon1, double lat2, double lon2) {  // generally used geo measurement function
        double R = 6378.137; // Radius of earth in KM
        double dLat = lat2 * Math.PI / 180 - lat1 * Math.PI / 180;
        double dLon = lon2 * Math.PI / 180 - lon1 * Math.PI / 180;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // c is the central angle in radians; multiplying by the radius gives kilometres.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c;
        return d * 1000; // meters
    }

    public static double getBearing(double lat1, double lon1, double lat2, double lon2) {
        double lat1Rad = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);
        double deltaLong = Math.toRadians(lon2 - lon1);

        double y = Math.sin(deltaLong) * Math.cos(lat2Rad);
        double x = Math.cos(lat1Rad) * Math.sin(lat2Rad) - Math.sin(lat1Rad)
                * Math.cos(lat2Rad) * Math.cos(deltaLong);

        // Adding 360 and taking the remainder moves the atan2 result from (-180, 180] into [0,
        // 360), for example -90 becomes 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * Takes a start point in degrees, a bearing in degrees clockwise from north and a distance in
     * kilometres, and returns the end point as (latitude, longitude) in degrees.
     */
    public static Pair<Double, Double> getDestinationWithBearing(double lat1, double lon1, double bearing, double dist) {
        // distance in km

        lat1 = Math.toRadians(lat1);
        lon1 = Math.toRadians(lon1);
        bearing = Math.toRadians(bearing);

        // dist / EARTH_RADIUS is the angular distance in radians.
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(dist / EARTH_RADIUS) +
                Math.cos(lat1) * Math.sin(dist / EARTH_RADIUS) * Math.cos(bearing));

        double lon2 = lon1 + Math.atan2(Math.sin(bearing) * Math.sin(dist / EARTH_RADIUS) * Math.cos(lat1),
                Math.cos(dist / EARTH_RADIUS) - Math.sin(lat1) * Math.sin(lat2));

        // The longitude is not wrapped, so it can fall outside [-180, 180] when the path crosses
        // the antimeridian.
        return new Pair<>(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }

    /**
     * Accepts "12", "-3" and "4.50"; rejects "+3", ".5", "1." and "1e3".
     */
    public static boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
    }

    public static void displayQuestionFalseDialog(Context context, String wrongAnswer, String ok) {
        PrefabDialog dialog = new PrefabDialog(context);
        dialog.setText(wrongAnswer);
        dialog.setPositiveButton(ok);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Both ends are included: min 3 and max 5 give nextInt(3), so 0 to 2, which yields 3 to 5; max
     * below min makes nextInt throw IllegalArgumentException.
     */
    public static int randomInInterval(int min, int max) {
        Random rand = new Random();
        return min + rand.nextInt((max - min) + 1);
    }

    /**
     * Same as the two-argument version, but uses the caller's Random, so a seeded generator gives
     * a repeatable sequence.
     */
    public static int randomInInterval(Random rand, int min, int max) {
        return min + rand.nextInt((max - min) + 1);
    }

    public static String getProviderHighSpeed(LocationManager locationManager) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        // The true flag limits the choice to enabled providers.
        return locationManager.getBestProvider(criteria, true);
    }

    public static String getMD5(String str) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.reset();
        md.update(str.getBytes(StandardCharsets.UTF_8));
        byte[] digest = md.digest();
        // Signum 1 keeps the digest positive; toString(16) then omits leading zero digits, which
        // the loop below restores.
        BigInteger bigInt = new BigInteger(1, digest);
        String hashtext = bigInt.toString(16);
        // Now we need to zero pad it if you actually want the full 32 chars.
        while (hashtext.length() < 32) {
            hashtext = "0" + hashtext;
        }
        return hashtext;
    }

    /**
     * Html.ImageGetter that loads images from drawable resources by name and sizes them from the
     * width percentages written in the HTML source.
     */
    public static class ImageGetter implements Html.ImageGetter {

        private static final String WIDTH = "width=\"";
        /**
         * Length of the 'width="' marker, so the percentage text starts right after it.
         */
        private static final int WIDTH_LENGTH = 7;

        private final Resources mResources;
        private final String mPackageName;
        private final List<Integer> mWidths;
        /**
         * Hands out one precomputed width per getDrawable call; it is never reset, so an instance
         * serves a single pass over the images.
         */
        private Iterator<Integer> getWidth;

        /**
         * Each 'width="N%"' in source becomes N percent of the width left after a margin of 0.2
         * inch worth of pixels, for example an outer width of 1080 at 420 dpi gives 1080 - 84 =
         * 996, and 50% gives 498.
         */
        public ImageGetter(Resources res, String packageName, String source, int outterWidth) {
            mResources = res;
            mPackageName = packageName;
            mWidths = new ArrayList<>();

            final float margin = 0.2f;

            // Remove margin
            int innerWidth = outterWidth - (int) (res.getDisplayMetrics().densityDpi * margin);
            int x = source.indexOf(WIDTH); // Expect a width ref

            while (x != -1) {
                int end = x + WIDTH_LENGTH;
                // The number is read up to the next '%', so a width written without '%' makes
                // indexOf return -1 and substring throw.
                mWidths.add((int) (innerWidth * Double.parseDouble(source.substring(end, source.indexOf("%", end))) / 100));
                x = source.indexOf(WIDTH, end);
            }
            getWidth = mWidths.iterator();
        }

        @Override
        public Drawable getDrawable(String name) {
            Drawable drawable;
            try {

                // A ".gif" name is stripped of that suffix before the resource lookup and is
                // loaded as an animated GifDrawable that starts playing at once.
                if (name.contains(".gif")) {
                    name = name.replace(".gif", "");
                    drawable = new GifDrawable(mResources, mResources.getIdentifier(name, "drawable", mPackageName));
                    ((GifDrawable) drawable).start();
                } else {
                    drawable = mResources.getDrawable(mResources.getIdentifier(name, "drawable", mPackageName));
                }

                // Images beyond the number of widths found in the source make this throw
                // IllegalArgumentException.
                if (getWidth.hasNext()) {
                    int width = getWidth.next();

                    // The height keeps the intrinsic aspect ratio, for example a 200x100 image at
                    // width 498 gets height 249.
                    drawable.setBounds(0, 0, width, drawable.getIntrinsicHeight() * width / drawable.getIntrinsicWidth());
                } else {
                    throw new IllegalArgumentException("Each html img tag should have a width in % between 1 and 100");
                }
                return drawable;
            } catch (IOException e) {
                e.printStackTrace();
                throw new IllegalArgumentException("Something wrong happened with a .gif html reference...");
            }
        }
    }
}

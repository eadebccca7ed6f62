/*
 * Builds and shows the settings dialog that a given button opens, and wires up each control inside
 * it. One static entry point attaches a click listener; each click inflates the layout, scales its
 * text to the screen width, shows it as a cancelable dialog, then hooks up the language,
 * disconnect, contact, sound, newsletter, notification and personalized-ads controls. The on/off
 * toggles read their current value from the game state or from IntentReceiver, flip it, relabel
 * the button in green or red, and write it back. Picking a language goes through a confirmation in
 * changeLanguage, which stores the choice in the default shared preferences before restarting the
 * game.
 */
package xyz.aldelix.longestgameever2.stats;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.TimeZone;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.IntentReceiver;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.ads_related.ConsentInfoUpdateListener;
import xyz.aldelix.longestgameever2.ads_related.ConsentInformation;
import xyz.aldelix.longestgameever2.ads_related.ConsentStatus;
import xyz.aldelix.longestgameever2.ads_related.PolicyInformation;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;

/**
 * Has no state of its own; all per-dialog state lives in locals captured by the listener lambdas
 * of each opening.
 */
public class Settings {

    /**
     * Replaces any existing click listener on the button, and builds a new dialog on every
     * accepted click. The button's context is used for inflation, resources, preferences and
     * starting activities.
     */
    public static void setSettingsOnButton(Button button) {
        // A one-element array, so the lambdas can change it. It blocks a second dialog while one
        // is open and is cleared only by the dismiss listener.
        final boolean[] being_clicked = {false};

        button.setOnClickListener(view -> {
            if (being_clicked[0]) {
                return;
            }

            being_clicked[0] = true;

            Context context = button.getContext();

            GameState gameState = GameManager.getInstance().getGameState();

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Java asserts run only when enabled, so in a normal run a null service would instead
            // fail with a NullPointerException on the next line.
            assert layoutInflater != null;
            View container = layoutInflater.inflate(R.layout.settings_layout, null);

            float screen_width = OtherUtilityFunctions.getScreenWidth(context);
            // Text sizes are designed for a 360-pixel-wide screen; for example, a 1080-pixel
            // screen gives a ratio of 3, so body text is 36 px and the title is 60 px.
            float ratio = screen_width / 360;
            float defaultTextSize = 12 * ratio;

            TextView textView = container.findViewById(R.id.settings_title);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * ratio);
            textView.setText(OtherUtilityFunctions.getStringID(context, "settings"));

            textView = container.findViewById(R.id.settings_text_language);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            textView.setText(OtherUtilityFunctions.getStringID(context, "settings_change_language"));

            textView = container.findViewById(R.id.settings_contact_support);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            textView.setText(OtherUtilityFunctions.getStringID(context, "settings_contact"));

            // The two action buttons get only their text; their size stays as set in the layout.
            textView = container.findViewById(R.id.settings_contact_support_button);
            textView.setText(OtherUtilityFunctions.getStringID(context, "contact"));

            textView = container.findViewById(R.id.settings_sounds);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            textView.setText(OtherUtilityFunctions.getStringID(context, "settings_sounds"));

            textView = container.findViewById(R.id.settings_disconnect);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            textView.setText(OtherUtilityFunctions.getStringID(context, "settings_switch_account"));

            textView = container.findViewById(R.id.settings_disconnect_button);
            textView.setText(OtherUtilityFunctions.getStringID(context, "disconnect"));

            textView = container.findViewById(R.id.settings_newsletters);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            textView.setText(OtherUtilityFunctions.getStringID(context, "settings_newsletters"));

            textView = container.findViewById(R.id.settings_notifications);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            textView.setText(OtherUtilityFunctions.getStringID(context, "settings_notifications"));

            textView = container.findViewById(R.id.settings_privacy_policy);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
            // The string is parsed as HTML, and LinkMovementMethod makes its links respond to taps
            // inside the dialog.
            textView.setText(Html.fromHtml(OtherUtilityFunctions.getStringID(context, "settings_privacy_policy")));
            textView.setClickable(true);
            textView.setMovementMethod(LinkMovementMethod.getInstance());


            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.main_dialogs);
            builder.setView(container);
            builder.setCancelable(true);

            AlertDialog alertDialog = builder.create();
            // Cancelling an AlertDialog also dismisses it, so the guard is cleared however the
            // dialog closes: the cancel button, the back key or the outside-tap handler below.
            alertDialog.setOnDismissListener(dialogInterface -> {
                being_clicked[0] = false;
            });
            // The dialog is shown before the remaining controls are wired; they work on views
            // already inflated into container, so the order does not matter to them.
            alertDialog.show();


            View cancelButton = container.findViewById(R.id.cancel_button);
            cancelButton.setOnClickListener(view1 -> {
                alertDialog.dismiss();
            });

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String language = sharedPreferences.getString("language", "default");

            PrefabButton spanish_button = container.findViewById(R.id.settings_language_spanish);
            PrefabButton french_button = container.findViewById(R.id.settings_language_francais);
            PrefabButton english_button = container.findViewById(R.id.settings_language_english);

            // Highlights the current language. The else branch covers every language other than
            // Spanish and French, so English is highlighted by default.
            if (GameManager.getLanguage() == GameManager.Language.SPANISH) {
                spanish_button.setOnTouchListener(null);
                spanish_button.setBackground(context.getResources().getDrawable(R.drawable.button_large_selected));
            } else if (GameManager.getLanguage() == GameManager.Language.FRENCH) {
                french_button.setOnTouchListener(null);
                french_button.setBackground(context.getResources().getDrawable(R.drawable.button_large_selected));
            } else {
                english_button.setOnTouchListener(null);
                english_button.setBackground(context.getResources().getDrawable(R.drawable.button_large_selected));
            }

            // Only the two languages not in use get a click listener, so tapping the highlighted
            // button starts no change.
            if (GameManager.getLanguage() != GameManager.Language.FRENCH) {
                french_button.setOnClickListener(view1 -> {
                    // This exact string is what changeLanguage stores under the "language"
                    // preference key.
                    changeLanguage(context, "français");
                });
            }

            if (GameManager.getLanguage() != GameManager.Language.ENGLISH) {
                english_button.setOnClickListener(view1 -> {
                    changeLanguage(context, "English");
                });
            }

            if (GameManager.getLanguage() != GameManager.Language.SPANISH) {
                spanish_button.setOnClickListener(view1 -> {
                    changeLanguage(context, "español");
                });
            }


            // Disconnecting needs confirmation; Home.disconnect runs only from the positive button
            // of the second dialog.
            container.findViewById(R.id.settings_disconnect_button).setOnClickListener(v -> {

                PrefabDialog prefabDialog = new PrefabDialog(context);
                prefabDialog.setText(OtherUtilityFunctions.getStringID(context, "settings_confirmation_disconnect"));
                prefabDialog.setPositiveButton(v1 -> {
                    Home.disconnect(context);
                });

                prefabDialog.setNegativeButton();
                prefabDialog.setCancelable(true);
                prefabDialog.show();
            });


            container.findViewById(R.id.settings_contact_support_button).setOnClickListener(v -> {

                // Builds a plain-text send intent addressed to support, with a prefilled subject
                // and a diagnostic body.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@game.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Report a bug");
                // The whole body is inside the try, so if the package lookup throws, no text extra
                // is added and the chooser opens with only the address and the subject.
                try {
                    intent.putExtra(Intent.EXTRA_TEXT,
                            OtherUtilityFunctions.getStringID(context, "support_beginning") + "My ID: "+
                                    gameState.getUserId() + "\nCountry: " +
                                    OtherUtilityFunctions.getUserCountry(context) +"\nTimezone: "+
                            TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT) +
                                    "\nAndroid version: " + Build.VERSION.SDK_INT +"\nAndroid device: " + Build.MODEL +
                                    "\nVersion App: " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionCode
                                    + "\nLanguage: " + GameManager.getLanguage().name());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // A chooser lets the user pick which app sends the message; its title is empty.
                context.startActivity(Intent.createChooser(intent, ""));
            });

            Button settings_sound_button = container.findViewById(R.id.settings_sounds_button);
            // The label reflects the stored sound setting at the moment the dialog opens.
            if (gameState.hasSounds()) {
                settings_sound_button.setText(OtherUtilityFunctions.getStringID(context, "enabled"));
                settings_sound_button.setTextColor(Color.GREEN);
            } else {
                settings_sound_button.setText(OtherUtilityFunctions.getStringID(context, "disabled"));
                settings_sound_button.setTextColor(Color.RED);
            }

            settings_sound_button.setOnClickListener(v -> {
                // The value is read again at click time rather than cached, so each tap flips
                // whatever is currently stored, and the label always shows the value about to be
                // saved.
                boolean sounds = gameState.hasSounds();
                sounds = !sounds;
                if (sounds) {
                    settings_sound_button.setText(OtherUtilityFunctions.getStringID(context, "enabled"));
                    settings_sound_button.setTextColor(Color.GREEN);
                } else {
                    settings_sound_button.setText(OtherUtilityFunctions.getStringID(context, "disabled"));
                    settings_sound_button.setTextColor(Color.RED);
                }

                gameState.setSoundsEnabled(sounds);
            });


            Button settings_newsletters_button = container.findViewById(R.id.settings_newsletters_button);
            // Works the same way as the sound toggle, but on the newsletter flag of the game
            // state.
            if (gameState.isNewslettersEnabled()) {
                settings_newsletters_button.setText(OtherUtilityFunctions.getStringID(context, "enabled"));
                settings_newsletters_button.setTextColor(Color.GREEN);
            } else {
                settings_newsletters_button.setText(OtherUtilityFunctions.getStringID(context, "disabled"));
                settings_newsletters_button.setTextColor(Color.RED);
            }

            settings_newsletters_button.setOnClickListener(v -> {
                boolean newsletters = gameState.isNewslettersEnabled();

                newsletters = !newsletters;


                if (newsletters) {
                    settings_newsletters_button.setText(OtherUtilityFunctions.getStringID(context, "enabled"));
                    settings_newsletters_button.setTextColor(Color.GREEN);
                } else {
                    settings_newsletters_button.setText(OtherUtilityFunctions.getStringID(context, "disabled"));
                    settings_newsletters_button.setTextColor(Color.RED);
                }

                gameState.setNewslettersEnabled(newsletters);
            });

            Button settings_notifications_button = container.findViewById(R.id.settings_notifications_button);
            // The notification setting lives in IntentReceiver, not in the game state, and is read
            // from there both here and on each tap.
            if (IntentReceiver.isNotificationsEnabled(context)) {
                settings_notifications_button.setText(OtherUtilityFunctions.getStringID(context, "enabled"));
                settings_notifications_button.setTextColor(Color.GREEN);
            } else {
                settings_notifications_button.setText(OtherUtilityFunctions.getStringID(context, "disabled"));
                settings_notifications_button.setTextColor(Color.RED);
            }

            settings_notifications_button.setOnClickListener(v -> {
                boolean notifications = IntentReceiver.isNotificationsEnabled(context);

                notifications = !notifications;


                if (notifications) {
                    settings_notifications_button.setText(OtherUtilityFunctions.getStringID(context, "enabled"));
                    settings_notifications_button.setTextColor(Color.GREEN);
                } else {
                    settings_notifications_button.setText(OtherUtilityFunctions.getStringID(context, "disabled"));
                    settings_notifications_button.setTextColor(Color.RED);
                }

                // The new value is saved only after the label is updated; the label shows the
                // intended value even if saving it has other effects.
                IntentReceiver.setNotificationsEnable(notifications, context);

            });


            ConsentInformation consentInformation = ConsentInformation.getInstance(context);
            // The publisher id comes from a string resource and is passed as a one-element array.
            String[] publisherIds = {context.getString(R.string.admob_publisher)};
            // The anonymous listener is wrapped in a one-element array and indexed at [0], which
            // just yields the listener itself.
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener[]{new ConsentInfoUpdateListener() {
                // The success callback is empty, so a completed update does not change this dialog
                // after it is built.
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                }

                @Override
                public void onFailedToUpdateConsentInfo(String s) {
                   // A failed update is only logged; the dialog then uses whatever consent status
                   // is already stored.
                   Log.d("Error consent", "Error updating consent info admobs: " + s);
                }
            }}[0]);

            // The status is read straight after the update request is issued, and decides once
            // whether the personalized-ads row appears.
            ConsentStatus consentStatus = consentInformation.getConsentStatus();
            // The row is shown only when consent is known and the ads manager reports ads;
            // otherwise it keeps its visibility from the layout.
            if (consentStatus != ConsentStatus.UNKNOWN && gameState.getAdsManager().hasAds()) {
                container.findViewById(R.id.settings_personalized_ads_layout).setVisibility(View.VISIBLE);

                PrefabButton settings_personalized_ads_button = container.findViewById(R.id.settings_personalized_ads_button);
                // Any known status other than PERSONALIZED is shown as disabled.
                boolean personalizedAdsEnabled = consentStatus == ConsentStatus.PERSONALIZED;
                if (personalizedAdsEnabled) {
                    settings_personalized_ads_button.setText(OtherUtilityFunctions.getStringID(context, "enabled"));
                    settings_personalized_ads_button.setTextColor(Color.GREEN);
                } else {
                    settings_personalized_ads_button.setText(OtherUtilityFunctions.getStringID(context, "disabled"));
                    settings_personalized_ads_button.setTextColor(Color.RED);
                }

                // PolicyInformation handles the consent prompt and receives the settings dialog
                // too. Its callback rereads the status from ConsentInformation and relabels the
                // button to match the outcome.
                settings_personalized_ads_button.setOnClickListener(v -> PolicyInformation.checkAndAskPersonalized(context, () -> {
                    boolean enable = ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.PERSONALIZED;

                    if (enable) {
                        settings_personalized_ads_button.setText(OtherUtilityFunctions.getStringID(context, "enabled"));
                        settings_personalized_ads_button.setTextColor(Color.GREEN);
                    } else {
                        settings_personalized_ads_button.setText(OtherUtilityFunctions.getStringID(context, "disabled"));

                        settings_personalized_ads_button.setTextColor(Color.RED);
                    }
                }, alertDialog));


                TextView personalized_ads = container.findViewById(R.id.settings_personalized_ads);
                personalized_ads.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
                personalized_ads.setText(OtherUtilityFunctions.getStringID(context, "settings_personalized_ads"));

            }

            // A flag separate from the opening guard: it is set when a touch starts outside all of
            // the container's children.
            final boolean[] being_clicked1 = {false};

            ViewGroup containerDialog = container.findViewById(R.id.container);
            ViewGroup.LayoutParams layoutParams = containerDialog.getLayoutParams();

            // Stretching the container to the full screen height lets it receive touches in the
            // empty space around the settings content.
            layoutParams.height = OtherUtilityFunctions.getScreenHeight(context);
            // A tap that starts and ends outside the dialog's children closes the dialog
            containerDialog.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A press that lands on no child arms the flag; a press on a child
                            // leaves it clear.
                            if (!ViewUtilityFunctions.isChildContained(containerDialog, (int) motionEvent.getX(), (int) motionEvent.getY()))
                                being_clicked1[0] = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            if (being_clicked1[0]) {
                                being_clicked1[0] = false;
                                // Cancelling also fires the dismiss listener, which clears the
                                // opening guard so the button can open the dialog again.
                                alertDialog.cancel();
                            }

                            // Called on every release so accessibility services see the touch
                            // handling as a click.
                            containerDialog.performClick();

                            break;
                        case MotionEvent.ACTION_CANCEL:
                            // A cancelled gesture, for example one taken over by a parent, never
                            // closes the dialog.
                            being_clicked1[0] = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (!being_clicked1[0]) break;
                            // Dragging onto a child disarms the flag; dragging back out does not
                            // re-arm it, so only a touch that never crosses a child closes the
                            // dialog.
                            if (!ViewUtilityFunctions.isChildContained(containerDialog, (int) motionEvent.getX(), (int) motionEvent.getY()))
                                break;
                            being_clicked1[0] = false;
                            break;
                    }
                    // Consuming every event, including the first press, keeps the rest of the
                    // gesture coming to this listener; a view that declines the press gets no
                    // later events.
                    return true;
                }
            });
        });
    }

    /**
     * Asks for confirmation before switching language; cancelling leaves the stored preference and
     * the running game unchanged.
     */
    private static void changeLanguage(Context context, String language) {
        PrefabDialog prefabDialog = new PrefabDialog(context);
        prefabDialog.setText(OtherUtilityFunctions.getStringID(context, "settings_confirmation_language"));
        prefabDialog.setPositiveButton(v1 -> {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("language", language);
            // commit writes synchronously, so the new language is saved before the restart begins
            // and can be read by the restarted game.
            editor.commit();
            // The game restarts only after the preference is written; a language change takes
            // effect only through this restart.
            Home.restartGame(context);
        });

        prefabDialog.setNegativeButton();
        prefabDialog.setCancelable(true);
        prefabDialog.show();
    }
}

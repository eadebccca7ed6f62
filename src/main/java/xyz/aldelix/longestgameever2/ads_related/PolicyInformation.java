/*
 * Shows the personalized-ads consent dialog and stores the user's choice. Both overloads lead into
 * one flow: read the cached consent status, request a fresh status for the app's publisher id, and
 * in the success callback build a PrefabDialog whose buttons write the choice to
 * ConsentInformation and to the game state. A null callback marks the path used outside the
 * settings menu, which returns early once a status is known or when the user is outside the EEA. A
 * non-null callback marks the settings path, which always shows the dialog, adds a pay option and
 * lets the user dismiss it.
 */
package xyz.aldelix.longestgameever2.ads_related;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.home.Home;

public class PolicyInformation {


    /**
     * Entry point outside the settings menu: with no callback, the dialog is shown only while
     * consent is unknown and the request location is in the EEA or unknown.
     */
    public static void checkAndAskPersonalized(Context context){
        checkAndAskPersonalized(context,null,null);
    }

    /*
    Asks the user for personalized ads and saves it to GameState

    No parameters need to be provided if you're not in the settings menu :)

     */
    public static void checkAndAskPersonalized(Context context, Runnable callBack, AlertDialog settingsDialog){
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        // Outside settings, a known status means the user already chose, so no request is made at
        // all.
        if (callBack==null && consentInformation.getConsentStatus()!=ConsentStatus.UNKNOWN){
            return;
        }
        // The consent request is made for the single publisher id taken from the string resources.
        String[] publisherIds = {context.getString(R.string.admob_publisher)};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                // Outside settings, users placed outside the EEA by the refreshed info get no
                // dialog; from settings the dialog always appears.
                if (callBack==null && !consentInformation.isRequestLocationInEeaOrUnknown()){
                    return;
                }

                PrefabDialog prefabDialog = new PrefabDialog(context);
                prefabDialog.setText(OtherUtilityFunctions.getStringID(context,"ads_message_main_text"));
                prefabDialog.setTextGravity(Gravity.CENTER);

                PrefabButton positiveButton = new PrefabButton(context);
                positiveButton.setLayoutParams(new PercentRelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
                // Each choice closes the dialog, records the status both in ConsentInformation and
                // in GameState, then runs the callback if one was given.
                positiveButton.setOnClickListener(v ->{
                    prefabDialog.cancel();
                    consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                    GameManager.getInstance().getGameState().savePersonalizedAds(true);
                    if (callBack!=null){
                        callBack.run();
                    }
                });
                positiveButton.setText(OtherUtilityFunctions.getStringID(context,"ads_message_personalized"));
                prefabDialog.addViewBottom(positiveButton);

                PrefabButton negativeButton = new PrefabButton(context);
                negativeButton.setLayoutParams(new PercentRelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
                negativeButton.setOnClickListener(v->{
                    prefabDialog.cancel();
                    consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                    GameManager.getInstance().getGameState().savePersonalizedAds(false);
                    if (callBack!=null){
                        callBack.run();
                    }
                });
                negativeButton.setText(OtherUtilityFunctions.getStringID(context,"ads_message_not_personalized"));
                prefabDialog.addViewBottom(negativeButton);


                // Settings only: the pay option closes this dialog and the settings dialog, then
                // switches Home's pager to page 0; GameState's context must be a Home or the cast
                // fails.
                if (callBack!=null){
                    PrefabButton payButton = new PrefabButton(context);
                    payButton.setLayoutParams(new PercentRelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
                    payButton.setOnClickListener(v->{
                        prefabDialog.cancel();
                        if (settingsDialog!=null){
                            settingsDialog.cancel();
                        }
                        ((Home)GameManager.getInstance().getGameState().getContext()).getViewPager().setCurrentItem(0);
                    });
                    payButton.setText(OtherUtilityFunctions.getStringID(context,"ads_message_pay"));
                    prefabDialog.addViewBottom(payButton);

                    prefabDialog.setCancelable(true);
                }
                else if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    prefabDialog.setCancelable(false);
                }
                prefabDialog.show();


            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // A failed update only logs; no dialog is shown and the stored status is left as
                // it was.
                Log.d("Error consent","Error updating consent info admobs: "+errorDescription);
            }
        });
    }
}

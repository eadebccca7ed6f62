// Stand-in for Pollfish's Params: the listeners the game gives Pollfish.
package com.pollfish.builder;

import com.pollfish.callback.PollfishClosedListener;
import com.pollfish.callback.PollfishOpenedListener;
import com.pollfish.callback.PollfishSurveyCompletedListener;
import com.pollfish.callback.PollfishSurveyNotAvailableListener;
import com.pollfish.callback.PollfishSurveyReceivedListener;
import com.pollfish.callback.PollfishUserRejectedSurveyListener;

public class Params {

    public final PollfishClosedListener closedListener;
    public final PollfishOpenedListener openedListener;
    public final PollfishSurveyCompletedListener surveyCompletedListener;
    public final PollfishSurveyReceivedListener surveyReceivedListener;
    public final PollfishSurveyNotAvailableListener surveyNotAvailableListener;

    private Params(Builder builder) {
        closedListener = builder.mClosedListener;
        openedListener = builder.mOpenedListener;
        surveyCompletedListener = builder.mSurveyCompletedListener;
        surveyReceivedListener = builder.mSurveyReceivedListener;
        surveyNotAvailableListener = builder.mSurveyNotAvailableListener;
    }

    public static class Builder {

        private PollfishClosedListener mClosedListener;
        private PollfishOpenedListener mOpenedListener;
        private PollfishSurveyCompletedListener mSurveyCompletedListener;
        private PollfishSurveyReceivedListener mSurveyReceivedListener;
        private PollfishSurveyNotAvailableListener mSurveyNotAvailableListener;

        /**
         * The apiKey is ignored here; Pollfish uses it to identify the app.
         */
        public Builder(String apiKey) {
        }

        /**
         * This, offerwallMode and releaseMode change nothing here; in Pollfish they set how
         * surveys are offered and whether only test surveys are served.
         */
        public Builder rewardMode(boolean rewardMode) {
            return this;
        }

        public Builder offerwallMode(boolean offerwallMode) {
            return this;
        }

        public Builder releaseMode(boolean releaseMode) {
            return this;
        }

        public Builder pollfishClosedListener(PollfishClosedListener listener) {
            mClosedListener = listener;
            return this;
        }

        public Builder pollfishOpenedListener(PollfishOpenedListener listener) {
            mOpenedListener = listener;
            return this;
        }

        public Builder pollfishSurveyCompletedListener(PollfishSurveyCompletedListener listener) {
            mSurveyCompletedListener = listener;
            return this;
        }

        public Builder pollfishSurveyReceivedListener(PollfishSurveyReceivedListener listener) {
            mSurveyReceivedListener = listener;
            return this;
        }

        public Builder pollfishSurveyNotAvailableListener(PollfishSurveyNotAvailableListener listener) {
            mSurveyNotAvailableListener = listener;
            return this;
        }

        /** The player never turns a survey down in the stand-in. */
        public Builder pollfishUserRejectedSurveyListener(PollfishUserRejectedSurveyListener listener) {
            return this;
        }

        public Params build() {
            return new Params(this);
        }
    }
}

// Stand-in for CytaTro's answer to areSurveysAvailable.
package com.cytatro.sdk.callback;

public interface SurveysAvailableCallback {

    void onResult(boolean available);
}

// Stand-in for CytaTro's StartSurveysCallback.
package com.cytatro.sdk.callback;

public interface StartSurveysCallback {

    void onSuccess();

    void onFail(String message);
}

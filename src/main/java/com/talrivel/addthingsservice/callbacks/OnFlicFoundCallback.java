/*
 * Reports a found button, a failed search by error code, or private mode.
 */
package com.talrivel.addthingsservice.callbacks;

import io.flic.poiclib.FlicButton;

public interface OnFlicFoundCallback {

    void onFound(FlicButton flicButton);

    void onFailed(int errorCode);

    void onInPrivateMode();
}

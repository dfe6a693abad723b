// Stand-in for JieLi's OTA SDK (not served by any registry): called members only.
package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

/** Progress of an upgrade, delivered on the main thread. */
public interface IUpgradeCallback {
    void onStartOTA();

    void onNeedReconnect(String addr, boolean isNewReconnectWay);

    /** progress: percent of the firmware's bytes sent (0-100). */
    void onProgress(int type, float progress);

    void onStopOTA();

    void onCancelOTA();

    void onError(BaseError error);
}

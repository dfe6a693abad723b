// Stand-in for JieLi's OTA SDK (not served by any registry): called members only.
package com.jieli.jl_bt_ota.model.response;

/** The device's answer to the mandatory-update query. */
public class TargetInfoResponse {
}

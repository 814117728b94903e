// Stand-in for the Tencent XG push SDK (no registry serves it): the notification the user tapped, handed to XGPushBaseReceiver.onNotifactionClickedResult.
package com.tencent.android.tpush;

public class XGPushClickedResult {

    private String customContent;

    XGPushClickedResult(String customContent) {
        this.customContent = customContent;
    }

    /** The JSON object sent along with the message, as a string. */
    public String getCustomContent() {
        return customContent;
    }
}

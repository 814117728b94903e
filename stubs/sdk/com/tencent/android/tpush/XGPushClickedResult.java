// Stand-in for the Tencent XG push SDK (no registry serves it): the notification the user tapped, handed to XGPushBaseReceiver.onNotifactionClickedResult.
package com.tencent.android.tpush;

public class XGPushClickedResult {

    private String title;
    private String content;
    private String customContent;

    XGPushClickedResult(String title, String content, String customContent) {
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /** The JSON object sent along with the message, as a string. */
    public String getCustomContent() {
        return customContent;
    }
}

// Stand-in for the Tencent XG push SDK (no registry serves it): a notification that was shown, handed to XGPushBaseReceiver.onNotifactionShowedResult.
package com.tencent.android.tpush;

public class XGPushShowedResult {

    private String title;
    private String content;
    private String customContent;

    XGPushShowedResult(String title, String content, String customContent) {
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

// Stand-in for the Tencent XG push SDK (no registry serves it): a pass-through (text) message handed to XGPushBaseReceiver.onTextMessage.
package com.tencent.android.tpush;

public class XGPushTextMessage {

    private String title;
    private String content;
    private String customContent;

    XGPushTextMessage(String title, String content, String customContent) {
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

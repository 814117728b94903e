// Stand-in for the Tencent XG push SDK (no registry serves it): a notification that was shown, handed to XGPushBaseReceiver.onNotifactionShowedResult.
package com.tencent.android.tpush;

public class XGPushShowedResult {
}

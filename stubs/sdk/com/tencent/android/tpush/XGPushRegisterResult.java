// Stand-in for the Tencent XG push SDK (no registry serves it): the outcome of registerPush,
// handed to XGPushBaseReceiver.onRegisterResult.
package com.tencent.android.tpush;

/**
 * Empty here, unlike the XG SDK's result, which exposes the device token.
 */
public class XGPushRegisterResult {
}

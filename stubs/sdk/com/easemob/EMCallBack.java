// Stand-in for the EaseMob chat SDK (no registry serves it): the callback that
// EMChatManager.login reports its result through.
package com.easemob;

/**
 * Declares only onSuccess, unlike the EaseMob SDK's callback, which also has onError and
 * onProgress.
 */
public interface EMCallBack {

    void onSuccess();
}

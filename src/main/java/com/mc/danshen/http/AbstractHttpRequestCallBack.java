/*
 * Partial callback that keeps a context only for failure toasts: onFailure shows the given
 * message, or a fixed network-failure text when the message is null, while subclasses supply
 * onSuccess.
 */
package com.mc.danshen.http;

import android.content.Context;
import android.widget.Toast;

public abstract class AbstractHttpRequestCallBack<T>
    implements HttpRequestCallBack<T> {

  private Context context;

  public AbstractHttpRequestCallBack(Context context) {
    this.context = context;
  }

  @Override
  public abstract void onSuccess(T t);

  @Override
  public void onFailure(String errorMsg) {
    if (errorMsg == null) {
      Toast.makeText(context, "网络链接失败，请检查您手机网络设置", Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
    }
  }

}

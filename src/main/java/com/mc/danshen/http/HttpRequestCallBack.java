package com.mc.danshen.http;

/**
 * Result callback for HttpRequest calls; AbstractHttpRequestCallBack adds a default onFailure.
 */
public interface HttpRequestCallBack<T> {

  /**
   * 成功回调函数
   * @param t
   */
  public void onSuccess(T t);

  /**
   * 失败回调函数
   * @param errorMsg
   */
  public void onFailure(String errorMsg);

}

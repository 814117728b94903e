/*
 * Wraps every server call of the app in a static method that sends the request through the shared
 * async HTTP client and returns the reply to an HttpRequestCallBack. Each method builds
 * RequestParams and then posts or gets with an anonymous AsyncHttpResponseHandler. Most pass the
 * params through putParam, which appends the signed-in uid and token. On success most handlers
 * parse the body, compare return_code with 1000, and either map a named field into domain objects
 * for onSuccess or toast return_info. On failure they forward the response content and show a
 * connect_error toast when it is null. Many calls share one static ProgressDialog, which is shown
 * before a request and hidden in its handler, so overlapping requests share a single dialog and
 * whichever finishes first hides it.
 */
package com.mc.danshen.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.BlackUser;
import com.mc.danshen.domain.ContactUser;
import com.mc.danshen.domain.Feed;
import com.mc.danshen.domain.FeedComment;
import com.mc.danshen.domain.HdEnroll;
import com.mc.danshen.domain.Huodong;
import com.mc.danshen.domain.Notification;
import com.mc.danshen.domain.PageItem;
import com.mc.danshen.domain.Photo;
import com.mc.danshen.domain.RlActionReturn;
import com.mc.danshen.domain.SelectItem;
import com.mc.danshen.domain.SimpleReturn;
import com.mc.danshen.domain.TradeLog;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.domain.Visitor;
import com.mc.danshen.utils.Utils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {
    /**
     * Log tag for most request and response traces; a few handlers log under a separate literal
     * tag instead.
     */
    private static final String TAG = "YC";
    private static final String ENCODING = "UTF-8";
    /**
     * Because this is a compile-time true constant, every onSuccess logs the full response body
     * before parsing it.
     */
    private static final boolean DEBUG = true;
    /**
     * The one dialog shared by every request method; null means no dialog exists, and
     * showProgressDialog creates it lazily while hideProgressDialog resets it to null.
     */
    private static ProgressDialog pd = null;

    /**
     * Logs in with phone and password and skips putParam, so it works before any user is stored.
     * It hands the raw reply JSONObject to the caller without checking return_code, so the caller
     * must read the result code and any user data itself.
     */
    public static void wpLogin(final Context mContext, String telphone, String password, final HttpRequestCallBack<JSONObject> callBack) {
        RequestParams params = new RequestParams();
        params.put("telphone", telphone);
        params.put("password", password);
        params.put("device", String.valueOf(1));

        HttpAPI.getAsyncHttpClient(mContext).post("https://server.example/index.php?r=user/login", params, new AsyncHttpResponseHandler() {

            // content is the response body if one arrived. Only when it is null does the user see
            // the generic connect_error toast; otherwise the caller alone decides what to show.
            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e("danshen", "onFailure=" + content);
                if (content == null) {
                    Utils.showToast(mContext, R.string.connect_error);
                }
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.d(TAG, "response:" + response.toString());
                }
                // callBack.onSuccess runs inside this try, so an exception thrown by the caller's
                // own handler is also caught here and turned into onFailure(null). The caller can
                // therefore receive both callbacks for one reply.
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    callBack.onSuccess(jsonObject);
                } catch (Exception e) {
                    // A null argument here comes from an unparsable body or a throwing handler,
                    // not from the network, and unlike the network failure path it raises no
                    // toast.
                    callBack.onFailure(null);
                }
            }
        });
    }

    /**
     * Same flow as wpLogin, with the verification code added. No uid or token is attached, and the
     * raw reply JSON goes to the caller unchecked.
     */
    public static void register(final Context mContext, String telphone, String password, String code,
            final HttpRequestCallBack<JSONObject> callBack) {
        RequestParams params = new RequestParams();
        params.put("telphone", telphone);
        params.put("password", password);
        params.put("code", code);
        params.put("device", String.valueOf(1));

        HttpAPI.getAsyncHttpClient(mContext).post("https://server.example/index.php?r=user/register", params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e("danshen", "onFailure=" + content);
                if (content == null) {
                    Utils.showToast(mContext, R.string.connect_error);
                }
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.d(TAG, "response:" + response.toString());
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    callBack.onSuccess(jsonObject);
                } catch (Exception e) {
                    callBack.onFailure(null);
                }
            }
        });
    }

    /**
     * Sends caller-built registration details with uid and token appended and shows the shared
     * waiting dialog. On return_code 1000 it maps user_info into a UserInfo. On any other code it
     * only toasts return_info and calls neither callback, so a waiting caller hears nothing back.
     */
    public static void regInfo(final Context mContext, RequestParams params, final HttpRequestCallBack<UserInfo> callBack) {
        showProgressDialog(mContext, mContext.getString(R.string.waiting));
        HttpAPI.getAsyncHttpClient(mContext).post("http://server.example/index.php?r=user/regInfo", putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e("danshen", "onFailure=" + content);
                if (content == null) {
                    Utils.showToast(mContext, R.string.connect_error);
                }
                // The dialog is hidden on both the failure path and the success path, so it is
                // closed however the request ends.
                hideProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.d(TAG, "response:" + response.toString());
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // 1000 is the server's success code
                    if (jsonObject.getInt("return_code") == 1000) {
                        // user_info is read back as a JSON string and mapped by
                        // Utils.readJson2Entity onto a fresh UserInfo instance.
                        UserInfo rd = Utils.readJson2Entity(jsonObject.getString("user_info"), new UserInfo());
                        callBack.onSuccess(rd);
                    } else {
                        Utils.showToast(mContext, jsonObject.getString("return_info"));
                    }
                } catch (JSONException e) {
                    // Only JSONException is caught here, which covers a malformed body and a
                    // missing return_code or user_info field.
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
                // This sits after the try/catch, so the dialog closes on the 1000 path, the toast
                // path and the parse error path alike.
                hideProgressDialog();
            }

        });
    }

    /**
     * Shows the dialog with a literal message instead of the waiting string resource. Note that if
     * the shared dialog already exists, its earlier message is kept.
     */
    public static void schoolList(final Context mContext, RequestParams params, final HttpRequestCallBack<List<SelectItem>> callBack) {
        showProgressDialog(mContext, "加载中....");
        // This log runs before putParam, so it shows only the caller's fields without uid and
        // token; putParam logs again afterwards.
        Log.e(TAG, "params=" + params.toString());
        HttpAPI.getAsyncHttpClient(mContext).post("http://server.example/index.php?r=user/schoolGet", putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e(TAG, "onFailure=" + content);
                if (content == null) {
                    Utils.showToast(mContext, R.string.connect_error);
                }
                hideProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.d(TAG, "response:" + response.toString());
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("return_code") == 1000) {
                        // The list field is mapped element by element into SelectItem objects; a
                        // reply without list throws and ends in onFailure(null).
                        List<SelectItem> rd = Utils.readJson2EntityList(jsonObject.getString("list"), new SelectItem());
                        callBack.onSuccess(rd);
                    } else {
                        Utils.showToast(mContext, jsonObject.getString("return_info"));
                    }
                } catch (Exception e) {
                    callBack.onFailure(null);
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * The caller supplies the endpoint. No dialog is shown, so this suits background or paged
     * loads. A 1000 reply yields a Huodong list, and any other code only produces a toast.
     */
    public static void huodongList(final Context mContext, RequestParams params, String url, final HttpRequestCallBack<List<Huodong>> callBack) {
        Log.e(TAG, "params=" + params.toString());
        HttpAPI.getAsyncHttpClient(mContext).post(url, putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                if (content == null) {
                    Utils.showToast(mContext, R.string.connect_error);
                }
                Log.e(TAG, "onFailure=" + content);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.d(TAG, "response:" + response.toString());
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("return_code") == 1000) {
                        List<Huodong> rd = Utils.readJson2EntityList(jsonObject.getString("list"), new Huodong());
                        callBack.onSuccess(rd);
                    } else {
                        Utils.showToast(mContext, jsonObject.getString("return_info"));
                    }
                } catch (Exception e) {
                    callBack.onFailure(null);
                }
            }
        });
    }

    /**
     * The params start empty, so putParam's uid and token are the only fields sent, and the server
     * identifies the user by them alone.
     */
    public static void userInfoMy(final Context mContext, final HttpRequestCallBack<UserInfo> callBack) {
        RequestParams params = new RequestParams();
        HttpAPI.getAsyncHttpClient(mContext).post("http://server.example/index.php?r=userInfo/myInfo", putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e("danshen", "onFailure=" + content);

                if (content == null) {
                    Utils.showToast(mContext, R.string.connect_error);
                }
            }

            @Override
            public void onSuccess(int statusCode, String response) {

                if (DEBUG) {
                    Log.d(TAG, "response:" + response.toString());
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("return_code") == 1000) {
                        UserInfo rd = Utils.readJson2Entity(jsonObject.getString("user_info"), new UserInfo());
                        callBack.onSuccess(rd);
                    } else {
                        Utils.showToast(mContext, jsonObject.getString("return_info"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }

            }
        });
    }


    /**
     * Sends the image name with uid and token. The whole body is mapped to SimpleReturn with no
     * return_code check here, so the caller reads the outcome from that object.
     */
    public static void deletePhoto(final Context mContext, String img_name, final HttpRequestCallBack<SimpleReturn> callBack) {
        showProgressDialog(mContext, mContext.getString(R.string.waiting));
        RequestParams params = new RequestParams();
        params.put("img_name", img_name);

        HttpAPI.getAsyncHttpClient(mContext).post("http://server.example/index.php?r=photo/delete", putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e("danshen", "onFailure=" + content);
                if (content == null) {
                    Utils.showToast(mContext, R.string.connect_error);
                }
                hideProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.d(TAG, "response:" + response.toString());
                }
                try {
                    // Any exception from the mapping or from the caller's onSuccess is caught
                    // below, and the dialog is still hidden afterwards.
                    SimpleReturn rd = Utils.readJson2Entity(response, new SimpleReturn());
                    callBack.onSuccess(rd);

                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Fetches the user's photos by GET, sending only uid and token. The list is read without
     * checking return_code, and a failure shows no toast, so the caller must report it.
     */
    public static void photoList(final Context mContext, final HttpRequestCallBack<List<Photo>> callBack) {
        showProgressDialog(mContext, mContext.getString(R.string.waiting));
        RequestParams params = new RequestParams();
        HttpAPI.getAsyncHttpClient(mContext).get("http://server.example/index.php?r=photo/list", putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e("danshen", "onFailure=" + content);
                hideProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.e(TAG, "response:" + response.toString());
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A reply that lacks list, such as an error reply, throws JSONException here
                    // and reaches the caller as onFailure(null).
                    List<Photo> newData = Utils.readJson2EntityList(jsonObject.getString("list"), new Photo());
                    callBack.onSuccess(newData);

                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Posts the image name without a dialog. On 1000 it returns the Photo built from the photo
     * field.
     */
    public static void photoUpload(final Context mContext, String img_name, final HttpRequestCallBack<Photo> callBack) {
        RequestParams params = new RequestParams();
        params.put("img_name", img_name);

        HttpAPI.getAsyncHttpClient(mContext).post("http://server.example/index.php?r=photo/upload", putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e("danshen", "onFailure=" + content);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.d(TAG, "response:" + response.toString());
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("return_code") == 1000) {
                        Photo rd = Utils.readJson2Entity(jsonObject.getString("photo"), new Photo());
                        callBack.onSuccess(rd);
                    } else {
                        Utils.showToast(mContext, jsonObject.getString("return_info"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
            }
        });
    }

    /**
     * Each map entry becomes a form field, then putParam adds uid and token. On 1000 the updated
     * profile comes back from user_info as a UserInfo.
     */
    public static void userInfoUpdate(final Context mContext, Map<String, String> mData,
            final HttpRequestCallBack<UserInfo> callBack) {
        showProgressDialog(mContext, mContext.getString(R.string.waiting));
        RequestParams params = new RequestParams(mData);
        HttpAPI.getAsyncHttpClient(mContext).post("http://server.example/index.php?r=userInfo/update", putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e("danshen", "onFailure=" + content);
                hideProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.d(TAG, "response:" + response.toString());
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("return_code") == 1000) {
                        UserInfo rd = Utils.readJson2Entity(jsonObject.getString("user_info"), new UserInfo());
                        callBack.onSuccess(rd);
                    } else {
                        Utils.showToast(mContext, jsonObject.getString("return_info"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Generic POST for any endpoint. The parsed reply JSONObject is passed through as-is, so the
     * caller interprets return_code and every other field.
     */
    public static void objAction(final Context mContext, RequestParams params, String url,
            final HttpRequestCallBack<JSONObject> callBack) {
        showProgressDialog(mContext, mContext.getString(R.string.waiting));
        HttpAPI.getAsyncHttpClient(mContext).post(url, putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e(TAG, "onFailure=" + content);
                // Here the dialog is dismissed before the connection error toast, the reverse of
                // the order regInfo uses; both steps happen either way.
                hideProgressDialog();
                if (content == null) {
                    Utils.showToast(mContext, R.string.connect_error);
                }
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.d(TAG, "response:" + response.toString());
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    callBack.onSuccess(jsonObject);
                } catch (Exception e) {
                    callBack.onFailure(null);
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Generic POST whose whole reply is mapped into SimpleReturn. Any parse or handler exception
     * becomes onFailure(null), and the dialog is hidden on every path.
     */
    public static void simpleAction(final Context mContext, RequestParams params, String Url,
            final HttpRequestCallBack<SimpleReturn> callBack) {
        showProgressDialog(mContext, mContext.getString(R.string.waiting));
        HttpAPI.getAsyncHttpClient(mContext).post(Url, putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e("danshen", "onFailure=" + content);
                hideProgressDialog();
                if (content == null) {
                    Utils.showToast(mContext, R.string.connect_error);
                }
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.d(TAG, "response:" + response.toString());
                }
                try {
                    SimpleReturn rd = Utils.readJson2Entity(response, new SimpleReturn());
                    callBack.onSuccess(rd);
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Loads feeds by GET from a caller-given URL with no dialog. The list field is mapped into
     * Feed objects without a return_code check.
     */
    public static void getFeedList(Context mContext, RequestParams params, String Url,
            final HttpRequestCallBack<List<Feed>> callBack) {
        HttpAPI.getAsyncHttpClient(mContext).get(Url, putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e(TAG, "onFailure=" + content);
                if (content == null) {
                    Utils.showToast(mContext, R.string.connect_error);
                }
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.e(TAG, "response:" + response.toString());
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    callBack.onSuccess(Utils.readJson2EntityList(jsonObject.getString("list"), new Feed()));

                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
            }
        });
    }

    /**
     * Searches activities near a coordinate, with keyword and day sent as given along with uid and
     * token. The list is mapped into Huodong objects without checking return_code. The failure
     * handler logs nothing but still hides the dialog and toasts on null content.
     */
    public static void huodongNearList(final Context mContext, String loc_latitude, String loc_longitude,
            String keyword, String day, final HttpRequestCallBack<List<Huodong>> callBack) {
        showProgressDialog(mContext, mContext.getString(R.string.waiting));
        RequestParams params = new RequestParams();
        params.put("loc_latitude", loc_latitude);
        params.put("loc_longitude", loc_longitude);
        params.put("keyword", keyword);
        params.put("day", day);

        HttpAPI.getAsyncHttpClient(mContext).post("http://server.example/index.php?r=huodong/index", putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                hideProgressDialog();
                if (content == null) {
                    Utils.showToast(mContext, R.string.connect_error);
                }
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.d(TAG, "response:" + response.toString());
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    callBack.onSuccess(Utils.readJson2EntityList(jsonObject.getString("list"), new Huodong()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Flattens a Huodong into form fields and posts it. On 1000 it returns the server's copy from
     * the huodong field.
     */
    public static void huodongPublish(final Context mContext, Huodong hd, final HttpRequestCallBack<Huodong> callBack) {
        showProgressDialog(mContext, mContext.getString(R.string.waiting));
        RequestParams params = new RequestParams();

        // Numeric getters go through String.valueOf so that every field is sent as text; the
        // coordinate getters are put directly.
        params.put("hid", String.valueOf(hd.getHid()));
        params.put("title", hd.getTitle());
        params.put("city_id", String.valueOf(hd.getCity_id()));
        params.put("info_address", hd.getInfo_address());
        params.put("info_des", hd.getInfo_des());
        params.put("price_girl", String.valueOf(hd.getPrice_girl()));
        params.put("price_boy", String.valueOf(hd.getPrice_boy()));
        params.put("time_start", String.valueOf(hd.getTime_start()));
        params.put("time_end", String.valueOf(hd.getTime_end()));
        params.put("time_enroll", String.valueOf(hd.getTime_enroll()));
        params.put("enroll_girl_limit", String.valueOf(hd.getEnroll_girl_limit()));
        params.put("enroll_boy_limit", String.valueOf(hd.getEnroll_boy_limit()));
        params.put("loc_latitude", hd.getLoc_latitude());
        params.put("loc_longitude", hd.getLoc_longitude());

        HttpAPI.getAsyncHttpClient(mContext).post("http://server.example/index.php?r=huodong/createBasic", putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e("danshen", "onFailure=" + content);
                hideProgressDialog();
                if (content == null) {
                    Utils.showToast(mContext, R.string.connect_error);
                }
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.d(TAG, "response:" + response.toString());
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("return_code") == 1000) {
                        Huodong rd = Utils.readJson2Entity(jsonObject.getString("huodong"), new Huodong());
                        callBack.onSuccess(rd);
                    } else {
                        Utils.showToast(mContext, jsonObject.getString("return_info"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Requests one activity by hid from the given coordinates and passes the parsed reply JSON to
     * the caller untouched. A network failure hides the dialog but shows no toast.
     */
    public static void getHuodongDetail(final Context mContext, int hid, String loc_latitude, String loc_longitude,
            final HttpRequestCallBack<JSONObject> callBack) {
        showProgressDialog(mContext, mContext.getString(R.string.waiting));
        RequestParams params = new RequestParams();
        params.put("hid", String.valueOf(hid));
        params.put("loc_latitude", loc_latitude);
        params.put("loc_longitude", loc_longitude);
        HttpAPI.getAsyncHttpClient(mContext).post("http://server.example/index.php?r=huodong/detail", putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e("danshen", "onFailure=" + content);
                hideProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.d(TAG, "response:" + response.toString());
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    callBack.onSuccess(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * GETs enrollments from a caller URL with no dialog and maps list into HdEnroll objects. A
     * network failure is only logged and forwarded.
     */
    public static void getEnrollList(Context mContext, RequestParams params, String Url,
            final HttpRequestCallBack<List<HdEnroll>> callBack) {
        HttpAPI.getAsyncHttpClient(mContext).get(Url, putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e(TAG, "onFailure=" + content);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.e(TAG, "response:" + response.toString());
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    callBack.onSuccess(Utils.readJson2EntityList(jsonObject.getString("list"), new HdEnroll()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
            }
        });
    }

    /**
     * Same pattern as getEnrollList, but the list field is mapped into FeedComment objects.
     */
    public static void getFeedCommentList(Context mContext, RequestParams params, String Url,
            final HttpRequestCallBack<List<FeedComment>> callBack) {
        HttpAPI.getAsyncHttpClient(mContext).get(Url, putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e(TAG, "onFailure=" + content);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.e(TAG, "response:" + response.toString());
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    callBack.onSuccess(Utils.readJson2EntityList(jsonObject.getString("list"), new FeedComment()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
            }
        });
    }

    /**
     * Posts a comment on feed fid addressed to to_uid and to_nickname, showing the literal loading
     * message. On 1000 it returns the created comment from the comment field.
     */
    public static void feedComment(final Context mContext, int fid, String content, int to_uid, String to_nickname,
            final HttpRequestCallBack<FeedComment> callBack) {
        showProgressDialog(mContext, "加载中....");
        RequestParams params = new RequestParams();
        params.put("fid", String.valueOf(fid));
        params.put("to_uid", String.valueOf(to_uid));
        params.put("content", content);
        params.put("to_nickname", to_nickname);

        HttpAPI.getAsyncHttpClient(mContext).post("http://server.example/index.php?r=feedComment/create", putParam(params), new AsyncHttpResponseHandler() {

            // Inside this handler, content is the response body parameter and shadows the comment
            // text argument of the same name, so the comment text cannot be reached here.
            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e(TAG, "onFailure=" + content);
                hideProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.d(TAG, "response:" + response.toString());
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("return_code") == 1000) {
                        FeedComment rd = Utils.readJson2Entity(jsonObject.getString("comment"), new FeedComment());
                        callBack.onSuccess(rd);
                    } else {
                        Utils.showToast(mContext, jsonObject.getString("return_info"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Fetches the visitor list by GET with uid and token and a waiting dialog. On 1000 list is
     * mapped into Visitor objects; otherwise return_info is toasted and no callback fires.
     */
    public static void getVisitorList(final Context mContext, final HttpRequestCallBack<List<Visitor>> callBack) {
        showProgressDialog(mContext, mContext.getString(R.string.waiting));
        RequestParams params = new RequestParams();
        HttpAPI.getAsyncHttpClient(mContext).get("http://server.example/index.php?r=userInfo/visitList", putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e("danshen", "onFailure=" + content);
                hideProgressDialog();
                if (content == null) {
                    Utils.showToast(mContext, R.string.connect_error);
                }
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.e(TAG, "response:" + response.toString());
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("return_code") == 1000) {
                        callBack.onSuccess(Utils.readJson2EntityList(jsonObject.getString("list"), new Visitor()));
                    } else {
                        Utils.showToast(mContext, jsonObject.getString("return_info"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Loads a contact list from the caller's URL without showing a dialog, yet both handlers call
     * hideProgressDialog. Finishing this request therefore dismisses and clears any dialog another
     * call has open.
     */
    public static void getFollowList(final Context mContext, String url, final HttpRequestCallBack<List<ContactUser>> callBack) {
        RequestParams params = new RequestParams();
        HttpAPI.getAsyncHttpClient(mContext).get(url, putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e("danshen", "onFailure=" + content);
                hideProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.e(TAG, "response:" + response.toString());
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("return_code") == 1000) {
                        callBack.onSuccess(Utils.readJson2EntityList(jsonObject.getString("list"), new ContactUser()));
                    } else {
                        Utils.showToast(mContext, jsonObject.getString("return_info"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Fetches blocked users by GET. On 1000 list is mapped into BlackUser objects. A network
     * failure hides the dialog but shows no toast.
     */
    public static void getBlackList(final Context mContext, final HttpRequestCallBack<List<BlackUser>> callBack) {
        showProgressDialog(mContext, mContext.getString(R.string.waiting));
        RequestParams params = new RequestParams();
        HttpAPI.getAsyncHttpClient(mContext).get("http://server.example/index.php?r=userBlack/list", putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e("danshen", "onFailure=" + content);
                hideProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.e(TAG, "response:" + response.toString());
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("return_code") == 1000) {
                        callBack.onSuccess(Utils.readJson2EntityList(jsonObject.getString("list"), new BlackUser()));
                    } else {
                        Utils.showToast(mContext, jsonObject.getString("return_info"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Performs a relation action on user f_uid, with the action chosen by the caller's URL. The
     * whole reply is mapped into RlActionReturn for the caller to inspect.
     */
    public static void actionRelation(Context mContext, String url, int f_uid, final HttpRequestCallBack<RlActionReturn> callBack) {
        showProgressDialog(mContext, mContext.getString(R.string.waiting));
        RequestParams params = new RequestParams();
        params.put("f_uid", String.valueOf(f_uid));

        HttpAPI.getAsyncHttpClient(mContext).post(url, putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e("danshen", "onFailure=" + content);
                hideProgressDialog();
                if (content == null) {
                    Utils.showToast(mContext, R.string.connect_error);
                }
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.d(TAG, "response:" + response.toString());
                }
                try {
                    RlActionReturn rd = Utils.readJson2Entity(response, new RlActionReturn());
                    callBack.onSuccess(rd);

                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Fetches enrollments for activity hid with a waiting dialog. The list field is mapped into
     * HdEnroll objects without checking return_code.
     */
    public static void getHdEnrollList(Context mContext, int hid, final HttpRequestCallBack<List<HdEnroll>> callBack) {
        showProgressDialog(mContext, mContext.getString(R.string.waiting));
        RequestParams params = new RequestParams();
        params.put("hid", String.valueOf(hid));

        HttpAPI.getAsyncHttpClient(mContext).get("http://server.example/index.php?r=hdEnroll/hdList", putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e("danshen", "onFailure=" + content);
                hideProgressDialog();
                if (content == null) {
                    Utils.showToast(mContext, R.string.connect_error);
                }
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.d(TAG, "response:" + response.toString());
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    callBack.onSuccess(Utils.readJson2EntityList(jsonObject.getString("list"), new HdEnroll()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Posts feedback text and maps the whole reply into SimpleReturn. A network failure is
     * forwarded and the dialog hidden, with no toast.
     */
    public static void feedBackUpload(Context mContext, String fb_content, final HttpRequestCallBack<SimpleReturn> callBack) {
        showProgressDialog(mContext, mContext.getString(R.string.waiting));
        RequestParams params = new RequestParams();
        params.put("fb_content", fb_content);
        HttpAPI.getAsyncHttpClient(mContext).post("http://server.example/index.php?r=setting/feedback", putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e("danshen", "onFailure=" + content);
                hideProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.d(TAG, "response:" + response.toString());
                }
                try {
                    SimpleReturn rd = Utils.readJson2Entity(response, new SimpleReturn());
                    callBack.onSuccess(rd);
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * GETs a page list with caller params plus uid and token. On 1000 list becomes PageItem
     * objects; otherwise return_info is toasted.
     */
    public static void getPageList(final Context mContext, RequestParams params, final HttpRequestCallBack<List<PageItem>> callBack) {
        showProgressDialog(mContext, mContext.getString(R.string.waiting));
        HttpAPI.getAsyncHttpClient(mContext).get("http://server.example/index.php?r=setting/page", putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e("danshen", "onFailure=" + content);
                hideProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.e(TAG, "response:" + response.toString());
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("return_code") == 1000) {
                        callBack.onSuccess(Utils.readJson2EntityList(jsonObject.getString("list"), new PageItem()));
                    } else {
                        Utils.showToast(mContext, jsonObject.getString("return_info"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Searches users by keyword without opening a dialog, yet both handlers call
     * hideProgressDialog, so its completion also closes any dialog currently shared by another
     * request.
     */
    public static void searchUserList(final Context mContext, String keyword, final HttpRequestCallBack<List<ContactUser>> callBack) {
        RequestParams params = new RequestParams();
        params.put("keyword", keyword);

        HttpAPI.getAsyncHttpClient(mContext).get("http://server.example/index.php?r=userInfo/search", putParam(params), new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error, String content) {
                callBack.onFailure(content);
                Log.e("danshen", "onFailure=" + content);
                hideProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.e(TAG, "response:" + response.toString());
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("return_code") == 1000) {
                        callBack.onSuccess(Utils.readJson2EntityList(jsonObject.getString("list"), new ContactUser()));
                    } else {
                        Utils.showToast(mContext, jsonObject.getString("return_info"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
                hideProgressDialog();
            }
        });
    }

    /**
     * Sends last_nid as text with uid and token and no dialog. On 1000 list is mapped into
     * Notification objects, and other codes only toast return_info.
     */
    public static void getNotiList(final Context mContext, int last_nid,
            final HttpRequestCallBack<List<Notification>> callBack) {
        RequestParams params = new RequestParams();
        params.put("last_nid", String.valueOf(last_nid));
        HttpAPI.getAsyncHttpClient(mContext).get("http://server.example/index.php?r=notification/list", putParam(params),
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(Throwable error, String content) {
                        callBack.onFailure(content);
                        Log.e("danshen", "onFailure=" + content);
                        if (content == null) {
                        	Utils.showToast(mContext, R.string.connect_error);
                    }
                }

                    @Override
                    public void onSuccess(int statusCode, String response) {
                if (DEBUG) {
                    Log.e(TAG, "response:" + response.toString());
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("return_code") == 1000) {
                        callBack.onSuccess(Utils.readJson2EntityList(jsonObject.getString("list"), new Notification()));
                    } else {
                        Utils.showToast(mContext, jsonObject.getString("return_info"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailure(null);
                }
            }
        });
    }

    /**
     * Same shape as getNotiList, with last_tid and TradeLog items. A network failure is forwarded
     * without any toast.
     */
    public static void getTradeList(final Context mContext, int last_tid,
            final HttpRequestCallBack<List<TradeLog>> callBack) {
        RequestParams params = new RequestParams();
        params.put("last_tid", String.valueOf(last_tid));
        HttpAPI.getAsyncHttpClient(mContext).get("http://server.example/index.php?r=money/list", putParam(params),
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(Throwable error, String content) {
                        callBack.onFailure(content);
                        Log.e("danshen", "onFailure=" + content);
                    }

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        if (DEBUG) {
                            Log.e(TAG, "response:" + response.toString());
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getInt("return_code") == 1000) {
                                callBack.onSuccess(Utils.readJson2EntityList(jsonObject.getString("list"), new TradeLog()));
                            } else {
                                Utils.showToast(mContext, jsonObject.getString("return_info"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callBack.onFailure(null);
                        }
                    }
                });
    }

    // Adds the signed-in user's uid and session token to the request
    private static RequestParams putParam(RequestParams params) {
        // getUserInfo() must be non-null when this runs, since getUid is called on it directly.
        // The params object is changed in place and returned, so a caller that reuses its own
        // RequestParams already carries uid and token.
        params.put("uid", String.valueOf(DSApplication.getInstance().getUserInfo().getUid()));
        // This log runs before the token is added, so it shows uid but not token.
        Log.e("YC", "params=" + params.toString());
        params.put("token", DSApplication.getInstance().getToken());
        return params;
    }

    public static void cancelRequest(Context context) {
        HttpAPI.cancelRequest(context);
        // A cancelled request never calls back, so its dialog is released here.
        hideProgressDialog();
    }

    /**
     * Does nothing for an empty or null message. The dialog is built only when none exists, using
     * the first caller's Context and message; later calls while it exists just call show again and
     * keep that original message and Context.
     */
    private static void showProgressDialog(final Context mContext, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            if (pd == null) {
                pd = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
                pd.setMessage(msg);
            }
            try {
                // Any exception from show() is swallowed, which leaves pd set but not visible
                // until hideProgressDialog clears it.
                pd.show();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Tolerates pd being null, so handlers of requests that never showed a dialog can call it
     * freely.
     */
    private static void hideProgressDialog() {
        if (pd != null) {
            try {
                pd.dismiss();
            } catch (Exception e) {

            } finally {
                // Reset in finally so that even a failed dismiss clears the reference, and the
                // next showProgressDialog builds a new dialog with its own Context and message.
                pd = null;
            }
        }
    }
}

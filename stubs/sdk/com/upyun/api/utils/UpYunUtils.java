// Stand-in for the UpYun form-upload SDK (no registry serves it): builds the form API's policy
// (base64 of a JSON with "bucket", "save-key" and "expiration") and its signature (md5 hex).
package com.upyun.api.utils;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UpYunUtils {

    /** expiration is the Unix time in seconds after which the policy is refused. */
    public static String makePolicy(String saveKey, long expiration, String bucket) throws UpYunException {
        try {
            JSONObject obj = new JSONObject();
            obj.put("bucket", bucket);
            obj.put("save-key", saveKey);
            obj.put("expiration", expiration);
            return Base64.encodeToString(obj.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (JSONException e) {
            throw new UpYunException("cannot make the policy", e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new UpYunException("cannot make the policy", e);
        }
    }

    /** The md5 of s, as lower-case hex; the caller passes policy + "&" + form API secret. */
    public static String signature(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

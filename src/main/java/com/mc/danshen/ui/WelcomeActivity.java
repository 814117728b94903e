/*
 * Decides where the app starts and handles phone-and-password login and registration. onCreate
 * first honours the exit flag, then either forwards a stored session to home() or shows the login
 * form. login() and register() check the input and disable their button during the request. A
 * successful response goes to keepLogin(), which stores the token, user and phone before any
 * navigation. home() reads the stored user, so it runs only after a stored session is found or
 * keepLogin() has returned true.
 */
package com.mc.danshen.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.sub.RegInfoActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CacheHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher. Finishes at once when MainActivity asked the app to exit (CacheHelper's exit flag);
 * goes on to MainActivity when a user is signed in; otherwise shows the login and register forms.
 * It stays under MainActivity, so the CLEAR_TOP start from exit/logout lands back here.
 */
public class WelcomeActivity extends BaseActivity {

    Context mContext;
    LinearLayout loginWrap, regWrap;
    EditText etLoginPhone, etLoginPassword;
    EditText etRegPhone, etRegPassword, etRegCode;
    TextView btnLogin, btnRegister, tvGoRegister, tvGoLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        CacheHelper.init(mContext);
        // The flag is reset before finishing, so the next launch starts normally instead of
        // closing again.
        if (CacheHelper.getInstance().getIsExit()) {
            CacheHelper.getInstance().setIsExit(false);
            finish();
            return;
        }
        setContentView(R.layout.activity_welcome);
        initView();

        UserInfo loginInfo = DSApplication.getInstance().getUserInfo();
        String token = DSApplication.getInstance().getToken();
        // A session needs both a user and a non-empty token; if either is missing, the login form
        // is shown.
        if (loginInfo != null && token != null && !token.equals("")) {
            // Signs in to chat only when no chat user is active, using the same uid-based name as
            // keepLogin but an empty password and no callback.
            if (EMChatManager.getInstance().getCurrentUser() == null) {
                EMChatManager.getInstance().login("user_" + loginInfo.getUid(), "", null);
            }
            startActivity(new Intent(mContext, home()));
        } else {
            showLogin(true);
        }
    }

    private void initView() {
        loginWrap = (LinearLayout) findViewById(R.id.login_wrap);
        regWrap = (LinearLayout) findViewById(R.id.reg_wrap);
        etLoginPhone = (EditText) findViewById(R.id.et_login_phone);
        etLoginPassword = (EditText) findViewById(R.id.et_login_password);
        etRegPhone = (EditText) findViewById(R.id.et_reg_phone);
        etRegPassword = (EditText) findViewById(R.id.et_reg_password);
        etRegCode = (EditText) findViewById(R.id.et_reg_code);
        // Prefills the phone number saved by the last successful keepLogin.
        etLoginPhone.setText(CacheHelper.getInstance().getTelphone());

        btnLogin = (TextView) findViewById(R.id.btn_login);
        btnRegister = (TextView) findViewById(R.id.btn_register);
        tvGoRegister = (TextView) findViewById(R.id.tv_go_register);
        tvGoLogin = (TextView) findViewById(R.id.tv_go_login);
        btnLogin.setOnTouchListener(Utils.TouchDark);
        btnRegister.setOnTouchListener(Utils.TouchDark);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login();
            }
        });
        btnRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                register();
            }
        });
        tvGoRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLogin(false);
            }
        });
        tvGoLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLogin(true);
            }
        });
    }

    private void showLogin(boolean isLogin) {
        loginWrap.setVisibility(isLogin ? View.VISIBLE : View.GONE);
        regWrap.setVisibility(isLogin ? View.GONE : View.VISIBLE);
    }

    private void login() {
        final String phone = etLoginPhone.getText().toString().trim();
        final String password = etLoginPassword.getText().toString();
        // Only emptiness is checked here; register() also checks the number's format through
        // Utils.isMobileNO.
        if (phone.equals("") || password.equals("")) {
            Utils.showToast(mContext, "请输入手机号和密码");
            return;
        }
        // Stays disabled until one of the callbacks runs, so a double tap cannot send a second
        // login request.
        btnLogin.setEnabled(false);
        HttpRequest.wpLogin(mContext, phone, password, new AbstractHttpRequestCallBack<JSONObject>(mContext) {
            @Override
            public void onSuccess(JSONObject obj) {
                // Re-enabled even when return_code rejects the login, so the user can try again.
                btnLogin.setEnabled(true);
                if (keepLogin(obj, phone, password)) {
                    startActivity(new Intent(mContext, home()));
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                btnLogin.setEnabled(true);
                // super.onFailure keeps the base callback's failure handling once the button is
                // restored.
                super.onFailure(errorMsg);
            }
        });
    }

    private void register() {
        final String phone = etRegPhone.getText().toString().trim();
        final String password = etRegPassword.getText().toString();
        // The phone and code are trimmed, but the password is taken as typed, as in login(), so
        // spaces in it count.
        String code = etRegCode.getText().toString().trim();
        if (!Utils.isMobileNO(phone)) {
            Utils.showToast(mContext, R.string.telphone_not_right);
            return;
        }
        if (password.equals("") || code.equals("")) {
            Utils.showToast(mContext, "请输入密码和验证码");
            return;
        }
        btnRegister.setEnabled(false);
        HttpRequest.register(mContext, phone, password, code, new AbstractHttpRequestCallBack<JSONObject>(mContext) {
            @Override
            public void onSuccess(JSONObject obj) {
                btnRegister.setEnabled(true);
                // A new account always goes to RegInfoActivity and skips home().
                if (keepLogin(obj, phone, password)) {
                    startActivity(new Intent(mContext, RegInfoActivity.class));
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                btnRegister.setEnabled(true);
                super.onFailure(errorMsg);
            }
        });
    }

    /** MainActivity, or RegInfoActivity while the user has no registration info (no nickname) yet. */
    private Class<?> home() {
        // The stored user must be non-null here. A null or empty nickname picks RegInfoActivity;
        // any other nickname picks MainActivity.
        String nickname = DSApplication.getInstance().getUserInfo().getNickname();
        return nickname == null || nickname.equals("") ? RegInfoActivity.class : MainActivity.class;
    }

    /**
     * return_code 1000: keeps token and user (and signs in to chat) and returns true; otherwise
     * toasts return_info.
     */
    private boolean keepLogin(JSONObject obj, String phone, String password) {
        try {
            // getInt and getString throw JSONException for a missing key or a wrong type, which
            // lands in the catch and returns false without a toast.
            if (obj.getInt("return_code") == 1000) {
                UserInfo loginInfo = Utils.readJson2Entity(obj.getString("user_info"), new UserInfo());
                DSApplication.getInstance().setToken(obj.getString("token"));
                DSApplication.getInstance().setUserInfo(loginInfo);
                CacheHelper.getInstance().setTelphone(phone);
                // The chat account is "user_" plus the uid, for example uid 42 gives user_42, with
                // the typed password.
                EMChatManager.getInstance().login("user_" + loginInfo.getUid(), password, null);
                // Empties the password and code fields of both forms, which stay under the next
                // screen because this one is not finished.
                etLoginPassword.setText("");
                etRegPassword.setText("");
                etRegCode.setText("");
                return true;
            } else {
                Utils.showToast(mContext, obj.getString("return_info"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}

/*
 * Shows the wallet: the balance from the logged-in UserInfo, a top-up amount field, and rows that
 * open the cash-out and trade-log screens. A top-up runs in a fixed order. onClick checks the
 * amount and shows a pay confirmation dialog. doPay then runs the payment SDK's blocking PayTask
 * on a worker thread and posts its result back to the UI thread. payResult sends the amount and
 * trade number to the charge action, but only after a paid status. The balance the server returns
 * replaces the cached one in DSApplication, and an is_finish extra of 1 closes the screen
 * afterwards.
 */
package com.mc.danshen.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.loopj.android.http.RequestParams;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.sub.MoneyCashActivity;
import com.mc.danshen.ui.sub.TradeLogActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CustomDialog;
import com.mc.danshen.widget.DialogListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的钱包: balance, top-up, cash out and trade log.
 */
public class MoneyActivity extends BaseActivity implements View.OnClickListener {

    Context mContext;
    /**
     * This is re-read on every resume, so a balance changed on another screen such as cash-out
     * shows here; payResult writes the new balance into this same object.
     */
    UserInfo loginInfo;

    /** 1: close this screen after a paid top-up (opened from the enrol screen) */
    int isFinish;

    TextView tvMoney;
    EditText etMoney;
    Button btnCharge;
    RelativeLayout cashWrap, tradeWrap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loginInfo = DSApplication.getInstance().getUserInfo();
        tvMoney.setText(loginInfo.getMoney() + "元");
    }

    private void initView() {
        mContext = this;
        // Both extras are optional: is_finish defaults to 0, which means stay open, and
        // default_money defaults to 0, which means leave the field empty.
        isFinish = getIntent().getIntExtra("is_finish", 0);
        long defaultMoney = getIntent().getLongExtra("default_money", 0);

        tvMoney = (TextView) findViewById(R.id.tv_money);
        etMoney = (EditText) findViewById(R.id.et_money);
        // Only a positive amount is pre-filled; 0, the value when the extra is absent, leaves the
        // field blank.
        if (defaultMoney > 0) {
            etMoney.setText(String.valueOf(defaultMoney));
        }
        btnCharge = (Button) findViewById(R.id.btn_charge);
        cashWrap = (RelativeLayout) findViewById(R.id.cash_wrap);
        tradeWrap = (RelativeLayout) findViewById(R.id.trade_wrap);

        btnCharge.setOnTouchListener(Utils.TouchDark);
        cashWrap.setOnTouchListener(Utils.TouchDark);
        tradeWrap.setOnTouchListener(Utils.TouchDark);
        btnCharge.setOnClickListener(this);
        cashWrap.setOnClickListener(this);
        tradeWrap.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_charge:
            final String money = etMoney.getText().toString();
            // Input that is not an integer stops here with a toast, before any dialog or payment.
            if (!Utils.isInteger(money)) {
                Utils.showToast(mContext, R.string.pay_not_int);
                break;
            }
            CustomDialog.createPayDialog(mContext, new DialogListener() {
                @Override
                public void showDialog(Object obj) {
                    // The amount text is captured at click time and converted to a number only
                    // once the user confirms.
                    doPay(Long.valueOf(money));
                }
            }).show();
            break;
        case R.id.cash_wrap:
            startActivity(new Intent(mContext, MoneyCashActivity.class));
            break;
        case R.id.trade_wrap:
            startActivity(new Intent(mContext, TradeLogActivity.class));
            break;
        }
    }

    private void doPay(final long money) {
        // The trade number is the uid plus the current milliseconds; uid 12 gives "12_<millis>".
        // The same string goes into the pay order and into the later charge request.
        final String tradeNo = loginInfo.getUid() + "_" + System.currentTimeMillis();
        // PayTask.pay blocks until the payment ends, so it runs off the UI thread
        new Thread() {
            @Override
            public void run() {
                // The order string carries the trade number, the amount exactly as entered with no
                // unit conversion, and a fixed subject.
                final String result = new PayTask(MoneyActivity.this).pay("out_trade_no=" + tradeNo + "&total_fee=" + money + "&subject=余额充值");
                // The result is posted back to the UI thread because payResult updates views,
                // shows toasts and may finish the activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        payResult(result, money, tradeNo);
                    }
                });
            }
        }.start();
    }

    /** result: resultStatus={9000};memo={...};result={...}, where 9000 is paid */
    private void payResult(String result, long money, String tradeNo) {
        // Any result without the paid status, including a cancel, stops here, and no charge
        // request is sent.
        if (!result.contains("resultStatus={9000}")) {
            Utils.showToast(mContext, "支付未完成");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("money", String.valueOf(money));
        params.put("trade_no", tradeNo);
        // This is reached only after a paid status; it posts the amount and the trade number used
        // for the pay order.
        HttpRequest.objAction(mContext, params, "http://server.example/index.php?r=money/charge", new AbstractHttpRequestCallBack<JSONObject>(mContext) {
            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    // Any return_code other than 1000 shows the server's message and leaves the
                    // cached balance untouched.
                    if (obj.getInt("return_code") != 1000) {
                        Utils.showToast(mContext, obj.getString("return_info"));
                        return;
                    }
                    // The balance comes from the server's reply rather than from adding the amount
                    // locally, and it is stored back in DSApplication so other screens read it
                    // too.
                    loginInfo.setMoney(obj.getLong("money"));
                    DSApplication.getInstance().setUserInfo(loginInfo);
                    tvMoney.setText(loginInfo.getMoney() + "元");
                    Utils.showToast(mContext, "充值成功");
                    if (isFinish == 1) {
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

/*
 * Lets the user type a latitude, longitude and address, and returns them to the screen that
 * started it for a result. initView fills the fields from the intent and from the application's
 * stored location string, then wires two buttons. One button runs a geocoder lookup on a
 * background thread and writes the first address line back on the UI thread. The other runs
 * doConfirm, which checks the fields and finishes with RESULT_OK. Latitude arrives as a String
 * extra but leaves as a double extra, so the caller must read it with getDoubleExtra.
 */
package com.mc.danshen.ui.sub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.utils.Utils;

import java.util.List;
import java.util.Locale;

/**
 * 选择地点: no map SDK here, so the place is typed as latitude/longitude plus an address;
 * Geocoder fills the address when it can. Returns address, latitude and longitude (double).
 */
public class MapLocationActivity extends BaseActivity {

    /**
     * Set in initView and used by the click handlers and the geocoder thread, so it is valid only
     * after onCreate.
     */
    Context mContext;
    EditText etLatitude, etLongitude, etAddress;
    Button btnLocate;
    TextView btnOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_location);
        initView();
    }

    private void initView() {
        mContext = this;
        etLatitude = (EditText) findViewById(R.id.et_latitude);
        etLongitude = (EditText) findViewById(R.id.et_longitude);
        etAddress = (EditText) findViewById(R.id.et_address);
        btnLocate = (Button) findViewById(R.id.btn_locate);
        btnOk = (TextView) findViewById(R.id.btn_ok);

        // Intent extras win; the stored location is used only when no "latitude" extra was passed.
        String lat = getIntent().getStringExtra("latitude");
        String lng = getIntent().getStringExtra("longitude");
        // stored location is "lat|lng|address|cityCode|district"
        String loc_info = DSApplication.getInstance().getLocation();
        // Example: "31.2|121.5|某路" splits into 3 parts, giving lat 31.2, lng 121.5 and that
        // address. With one part, the coordinates stay as they came from the intent.
        if (loc_info != null && !loc_info.equals("")) {
            String[] locInfo = loc_info.split("\\|");
            if (lat == null && locInfo.length > 1) {
                lat = locInfo[0];
                lng = locInfo[1];
            }
            // The stored address is shown whether or not the coordinates came from the intent.
            if (locInfo.length > 2) {
                etAddress.setText(locInfo[2]);
            }
        }
        // A missing value shows as an empty field, which later fails parsing with the 请填写正确的经纬度
        // toast.
        etLatitude.setText(lat == null ? "" : lat);
        etLongitude.setText(lng == null ? "" : lng);

        btnLocate.setOnTouchListener(Utils.TouchDark);
        btnLocate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fillAddress();
            }
        });
        btnOk.setOnTouchListener(Utils.TouchDark);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doConfirm();
            }
        });
    }

    private void fillAddress() {
        final double lat, lng;
        try {
            // Both fields are parsed before any lookup, so an empty or non-numeric field stops
            // here with a toast and starts no thread.
            lat = Double.parseDouble(etLatitude.getText().toString());
            lng = Double.parseDouble(etLongitude.getText().toString());
        } catch (NumberFormatException e) {
            Utils.showToast(mContext, "请填写正确的经纬度");
            return;
        }
        // Without a geocoder backend on the device, getFromLocation cannot give a result, so the
        // screen shows not_location at once.
        if (!Geocoder.isPresent()) {
            Utils.showToast(mContext, R.string.not_location);
            return;
        }
        // getFromLocation blocks on I/O, so it runs off the UI thread. lat and lng are final so
        // the anonymous thread can capture them.
        new Thread() {
            @Override
            public void run() {
                String address = null;
                try {
                    List<Address> list = new Geocoder(mContext, Locale.CHINA).getFromLocation(lat, lng, 1);
                    // getMaxAddressLineIndex is -1 when the address has no lines, so the check
                    // keeps getAddressLine(0) from being read on an empty result.
                    if (list != null && list.size() > 0 && list.get(0).getMaxAddressLineIndex() >= 0) {
                        address = list.get(0).getAddressLine(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String found = address;
                // Views may only be touched on the UI thread, so the result is posted there. found
                // is a final copy because the lambda-less anonymous class needs one.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (found == null) {
                            Utils.showToast(mContext, R.string.not_location);
                        } else {
                            etAddress.setText(found);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Parses again rather than reusing fillAddress's values, so edits made after a lookup are what
     * get returned.
     */
    private void doConfirm() {
        double lat, lng;
        try {
            lat = Double.parseDouble(etLatitude.getText().toString());
            lng = Double.parseDouble(etLongitude.getText().toString());
        } catch (NumberFormatException e) {
            Utils.showToast(mContext, "请填写正确的经纬度");
            return;
        }
        String address = etAddress.getText().toString();
        // Only an empty string is refused; an address of spaces passes.
        if (address.equals("")) {
            Utils.showToast(mContext, R.string.not_empty);
            return;
        }
        Intent mIntent = new Intent();
        // The result carries the address as a String and the coordinates as doubles.
        mIntent.putExtra("address", address);
        mIntent.putExtra("latitude", lat);
        mIntent.putExtra("longitude", lng);
        setResult(Activity.RESULT_OK, mIntent);
        finish();
    }
}

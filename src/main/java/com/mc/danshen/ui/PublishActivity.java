/*
 * Edits an event (huodong) draft: text fields, three times, a map location, a banner picture and
 * an ordered list of picture and text blocks. Given a hid extra, initData loads the draft from the
 * event detail request; without one, hid stays 0 until the first save. Every save sends the fields
 * through huodongPublish and adopts the hid the server returns. The preview button then posts the
 * block list and opens PublishPreviewActivity. A picked picture first forces a save when there is
 * no hid yet, because uploads are stored under it. Pictures from the camera or gallery land in
 * filePath and are uploaded by UploadTask, which then updates the banner or the block chosen by
 * isBanner and editPos.
 */
package com.mc.danshen.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.adapter.HdPicAdapter;
import com.mc.danshen.constants.Constant;
import com.mc.danshen.domain.HdPic;
import com.mc.danshen.domain.Huodong;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.sub.MapLocationActivity;
import com.mc.danshen.ui.sub.PublishPreviewActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CustomDialog;
import com.mc.danshen.widget.DialogListener;
import com.mc.danshen.widget.ExpandableHeightListView;
import com.mc.danshen.widget.TimeSelectListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunException;
import com.upyun.api.utils.UpYunUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布活动: creates a draft or edits one (extra hid), then opens the preview, which publishes.
 */
public class PublishActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These type codes are passed to the time dialog and come back in showTime to choose which
     * time is set.
     */
    private static final int TIME_START = 1;
    private static final int TIME_END = 2;
    private static final int TIME_ENROLL = 3;

    /**
     * These request codes tell the map, camera and gallery results apart in onActivityResult.
     */
    private static final int REQUESTCODE_LOCATION = 20001;
    private static final int REQUESTCODE_CAMERA = 20003;
    private static final int REQUESTCODE_GALLERY = 20004;

    Context mContext;
    ProgressDialog pd;
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * 0 means the event has not been saved on the server yet; save replaces it with the server's
     * hid.
     */
    int hid;
    /**
     * initData replaces this object with the loaded draft; save writes every field into it and
     * copies city_id from the reply.
     */
    Huodong huodong = new Huodong();
    /**
     * These are Unix times in seconds, and 0 means unset.
     */
    int timeStart, timeEnd, timeEnroll;
    /**
     * These are kept as strings and come from the stored device location, the loaded draft or the
     * map picker.
     */
    String loc_latitude, loc_longitude;

    FrameLayout bannerWrap;
    ImageView ivBanner;
    EditText etTitle, etAddress, etPriceBoy, etPriceGirl, etBoyLimit, etGirlLimit, etDes;
    TextView tvTimeStart, tvTimeEnd, tvTimeEnroll, tvLocation, btnPreview;
    LinearLayout timeStartWrap, timeEndWrap, timeEnrollWrap, locWrap;
    Button btnAddPic;

    ExpandableHeightListView picListView;
    HdPicAdapter picAdapter;
    List<HdPic> picList = new ArrayList<HdPic>();

    TimeSelectListener timeListener;
    DialogListener photoListener;
    DialogListener textListener;

    /**
     * imageDir is a file-name prefix rather than a folder; each pick makes a new filePath such as
     * <external storage>/hd_<millis>.jpg.
     */
    private String imageDir;
    private String filePath;
    /** true: the picture being picked is the banner; false: a picture block */
    private boolean isBanner;
    /** the picture block being replaced, -1 to add a new one */
    private int editPos = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hd_publish);
        initView();
        // Only an existing event is loaded; a new one starts with empty fields.
        if (hid > 0) {
            initData();
        }
    }

    private void initView() {
        mContext = this;
        hid = getIntent().getIntExtra("hid", 0);
        imageDir = Environment.getExternalStorageDirectory() + File.separator + "hd_";
        // Shown while a picture uploads; it cannot be cancelled, so the screen waits for
        // UploadTask to dismiss it.
        pd = new ProgressDialog(mContext, AlertDialog.THEME_HOLO_LIGHT);
        pd.setMessage("图片上传中...");
        pd.setCancelable(false);

        // stored location is "lat|lng|address|cityCode|district"
        String loc_info = DSApplication.getInstance().getLocation();
        if (loc_info != null && !loc_info.equals("")) {
            // The '|' is escaped because split takes a regular expression; only the first two
            // parts, latitude and longitude, are used here.
            String[] locInfo = loc_info.split("\\|");
            loc_latitude = locInfo[0];
            loc_longitude = locInfo[1];
        }

        bannerWrap = (FrameLayout) findViewById(R.id.banner_wrap);
        ivBanner = (ImageView) findViewById(R.id.iv_banner);
        etTitle = (EditText) findViewById(R.id.et_title);
        etAddress = (EditText) findViewById(R.id.et_address);
        etPriceBoy = (EditText) findViewById(R.id.et_price_boy);
        etPriceGirl = (EditText) findViewById(R.id.et_price_girl);
        etBoyLimit = (EditText) findViewById(R.id.et_boy_limit);
        etGirlLimit = (EditText) findViewById(R.id.et_girl_limit);
        etDes = (EditText) findViewById(R.id.et_des);
        tvTimeStart = (TextView) findViewById(R.id.tv_time_start);
        tvTimeEnd = (TextView) findViewById(R.id.tv_time_end);
        tvTimeEnroll = (TextView) findViewById(R.id.tv_time_enroll);
        tvLocation = (TextView) findViewById(R.id.tv_location);
        btnPreview = (TextView) findViewById(R.id.btn_preview);
        timeStartWrap = (LinearLayout) findViewById(R.id.time_start_wrap);
        timeEndWrap = (LinearLayout) findViewById(R.id.time_end_wrap);
        timeEnrollWrap = (LinearLayout) findViewById(R.id.time_enroll_wrap);
        locWrap = (LinearLayout) findViewById(R.id.loc_wrap);
        btnAddPic = (Button) findViewById(R.id.btn_add_pic);

        // All these views share the dark touch feedback and this activity as click listener;
        // onClick switches on the view id.
        View[] buttons = { bannerWrap, btnPreview, timeStartWrap, timeEndWrap, timeEnrollWrap, locWrap, btnAddPic };
        for (View b : buttons) {
            b.setOnTouchListener(Utils.TouchDark);
            b.setOnClickListener(this);
        }

        picListView = (ExpandableHeightListView) findViewById(R.id.pic_listview);
        picListView.setExpanded(true);
        picAdapter = new HdPicAdapter(mContext, picList);
        picListView.setAdapter(picAdapter);
        picListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Deleting only removes the block locally; the server sees the change when
                // savePics sends the whole list at preview.
                CustomDialog.createEditOrDelDialog(mContext, new DialogListener() {
                    @Override
                    public void showDialog(Object obj) {
                        if ("delete".equals(obj)) {
                            picList.remove(position);
                            picAdapter.notifyDataSetChanged();
                        } else {
                            editPic(position);
                        }
                    }
                }).show();
            }
        });

        timeListener = new TimeSelectListener() {
            @Override
            public void showTime(int type, int day, int hour, int minute, String time) {
                // the dialog hands the day offset from today, the hour and the minute
                Calendar c = Calendar.getInstance();
                // Starts from today's midnight, adds the day offset, then the hour and minute. For
                // example, day 1, hour 14 and minute 30 give midnight tomorrow plus 870 minutes,
                // which is tomorrow at 14:30, stored in seconds.
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                c.add(Calendar.DAY_OF_YEAR, day);
                c.add(Calendar.MINUTE, hour * 60 + minute);
                int t = (int) (c.getTimeInMillis() / 1000);
                // Any type other than TIME_START or TIME_END sets the enrol time.
                if (type == TIME_START) {
                    timeStart = t;
                    tvTimeStart.setText(time);
                } else if (type == TIME_END) {
                    timeEnd = t;
                    tvTimeEnd.setText(time);
                } else {
                    timeEnroll = t;
                    tvTimeEnroll.setText(time);
                }
            }
        };

        photoListener = new DialogListener() {
            @Override
            public void showDialog(Object obj) {
                String action = (String) obj;
                if (action.equals("text")) {
                    CustomDialog.createPubTextDialog(mContext, textListener, "").show();
                    return;
                }
                // The path is chosen before either source is opened: the camera writes straight to
                // it, and a gallery pick is copied there in onActivityResult.
                filePath = imageDir + System.currentTimeMillis() + ".jpg";
                if (action.equals("camera")) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
                    // EXTRA_OUTPUT has the camera write the full picture to filePath, so the
                    // camera result is handled without reading its data.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
                    startActivityForResult(intent, REQUESTCODE_CAMERA);
                } else {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUESTCODE_GALLERY);
                }
            }
        };

        textListener = new DialogListener() {
            @Override
            public void showDialog(Object obj) {
                // A text block has an empty img_name and keeps its text in content; it exists only
                // locally until savePics sends it.
                HdPic pic = new HdPic();
                pic.setHid(hid);
                pic.setImg_name("");
                pic.setContent((String) obj);
                picList.add(pic);
                picAdapter.notifyDataSetChanged();
            }
        };
    }

    private void initData() {
        HttpRequest.getHuodongDetail(mContext, hid, null, null, new AbstractHttpRequestCallBack<JSONObject>(mContext) {
            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    if (obj.getInt("return_code") != 1000) {
                        Utils.showToast(mContext, obj.getString("return_info"));
                        return;
                    }
                    // The loaded entity replaces huodong wholesale, so fields the form does not
                    // show are carried into the next save.
                    huodong = Utils.readJson2Entity(obj.getString("huodong"), new Huodong());
                    // The banner URL depends only on hid.
                    imageLoader.displayImage(Utils.getHuodongUrl(hid), ivBanner, DSApplication.options);
                    etTitle.setText(huodong.getTitle());
                    etAddress.setText(huodong.getInfo_address());
                    etDes.setText(huodong.getInfo_des());
                    etPriceBoy.setText(String.valueOf(huodong.getPrice_boy()));
                    etPriceGirl.setText(String.valueOf(huodong.getPrice_girl()));
                    etBoyLimit.setText(String.valueOf(huodong.getEnroll_boy_limit()));
                    etGirlLimit.setText(String.valueOf(huodong.getEnroll_girl_limit()));
                    timeStart = huodong.getTime_start();
                    timeEnd = huodong.getTime_end();
                    timeEnroll = huodong.getTime_enroll();
                    // A time of 0 is unset, and its label is left as the layout had it.
                    if (timeStart > 0) {
                        tvTimeStart.setText(Utils.transTimeNormal(timeStart));
                    }
                    if (timeEnd > 0) {
                        tvTimeEnd.setText(Utils.transTimeNormal(timeEnd));
                    }
                    if (timeEnroll > 0) {
                        tvTimeEnroll.setText(Utils.transTimeNormal(timeEnroll));
                    }
                    // The location is taken from the draft only when it has a latitude; otherwise
                    // the stored device location read in initView is kept.
                    if (huodong.getLoc_latitude() != null && !huodong.getLoc_latitude().equals("")) {
                        loc_latitude = huodong.getLoc_latitude();
                        loc_longitude = huodong.getLoc_longitude();
                        tvLocation.setText(loc_latitude + "," + loc_longitude);
                    }
                    // The server's pic_list replaces any local blocks.
                    picList.clear();
                    picList.addAll(Utils.readJson2EntityList(obj.getString("pic_list"), new HdPic()));
                    picAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.banner_wrap:
            // isBanner is set before the dialog and read when the upload finishes to decide where
            // the picture goes.
            isBanner = true;
            CustomDialog.createPhotoDialog(mContext, photoListener).show();
            break;
        case R.id.btn_add_pic:
            isBanner = false;
            // An editPos of -1 makes the uploaded picture a new block appended to the list.
            editPos = -1;
            CustomDialog.createPubPicDialog(mContext, photoListener).show();
            break;
        case R.id.time_start_wrap:
            CustomDialog.createHdTimeSelectDialog(mContext, TIME_START, timeListener).show();
            break;
        case R.id.time_end_wrap:
            CustomDialog.createHdTimeSelectDialog(mContext, TIME_END, timeListener).show();
            break;
        case R.id.time_enroll_wrap:
            CustomDialog.createHdTimeSelectDialog(mContext, TIME_ENROLL, timeListener).show();
            break;
        case R.id.loc_wrap:
            startActivityForResult(new Intent(mContext, MapLocationActivity.class)
                    .putExtra("latitude", loc_latitude).putExtra("longitude", loc_longitude), REQUESTCODE_LOCATION);
            break;
        case R.id.btn_preview:
            // The title is checked only before preview; a save triggered by a picture upload sends
            // the fields without this check.
            if (etTitle.getText().toString().trim().equals("")) {
                Utils.showToast(mContext, "请填写活动标题");
            } else {
                save(true);
            }
            break;
        }
    }

    private void editPic(final int position) {
        HdPic pic = picList.get(position);
        // A block with non-empty content is a text block and is edited in place; otherwise its
        // picture is replaced through a new upload, with editPos pointing at it.
        if (pic.getContent() != null && !pic.getContent().equals("")) {
            CustomDialog.createPubTextDialog(mContext, new DialogListener() {
                @Override
                public void showDialog(Object obj) {
                    picList.get(position).setContent((String) obj);
                    picAdapter.notifyDataSetChanged();
                }
            }, pic.getContent()).show();
        } else {
            isBanner = false;
            editPos = position;
            CustomDialog.createPhotoDialog(mContext, photoListener).show();
        }
    }

    /**
     * Blank or non-numeric text yields 0: "abc" gives 0 and " 30 " gives 30.
     */
    private int toInt(EditText et) {
        try {
            return Integer.parseInt(et.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Saves the fields (huodong/createBasic); a new event gets its hid here. With toPreview the picture and
     * text blocks are saved too and the preview opens; else the pending picture is uploaded.
     */
    private void save(final boolean toPreview) {
        // A hid of 0 asks the server to create the event; otherwise the existing one is updated.
        huodong.setHid(hid);
        huodong.setTitle(etTitle.getText().toString());
        huodong.setInfo_address(etAddress.getText().toString());
        huodong.setInfo_des(etDes.getText().toString());
        huodong.setPrice_boy(toInt(etPriceBoy));
        huodong.setPrice_girl(toInt(etPriceGirl));
        huodong.setEnroll_boy_limit(toInt(etBoyLimit));
        huodong.setEnroll_girl_limit(toInt(etGirlLimit));
        huodong.setTime_start(timeStart);
        huodong.setTime_end(timeEnd);
        huodong.setTime_enroll(timeEnroll);
        huodong.setLoc_latitude(loc_latitude);
        huodong.setLoc_longitude(loc_longitude);
        HttpRequest.huodongPublish(mContext, huodong, new AbstractHttpRequestCallBack<Huodong>(mContext) {
            @Override
            public void onSuccess(Huodong hd) {
                // The server's hid is adopted, which gives a new draft its first non-zero hid;
                // later uploads and savePics use it.
                hid = hd.getHid();
                huodong.setHid(hid);
                huodong.setCity_id(hd.getCity_id());
                if (toPreview) {
                    savePics();
                } else {
                    // This branch continues an upload that upload() deferred until the event had a
                    // hid.
                    pd.show();
                    new UploadTask().execute();
                }
            }
        });
    }

    private void savePics() {
        // Builds the blocks in list order as objects with img_name and content, sending null
        // values as "". A picture block and a text block give
        // [{"img_name":"<millis>.jpg","content":""},{"img_name":"","content":"hi"}].
        JSONArray arr = new JSONArray();
        try {
            for (HdPic pic : picList) {
                JSONObject o = new JSONObject();
                o.put("img_name", pic.getImg_name() == null ? "" : pic.getImg_name());
                o.put("content", pic.getContent() == null ? "" : pic.getContent());
                arr.put(o);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams params = new RequestParams();
        params.put("hid", String.valueOf(hid));
        params.put("pic_list", arr.toString());
        // Sends the hid and the whole block list, so the server's blocks end up matching the local
        // list.
        HttpRequest.objAction(mContext, params, "http://server.example/index.php?r=huodong/createBasic",
                new AbstractHttpRequestCallBack<JSONObject>(mContext) {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        try {
                            if (obj.getInt("return_code") == 1000) {
                                startActivity(new Intent(mContext, PublishPreviewActivity.class).putExtra("hid", hid));
                                // Finishing means the preview replaces the editor rather than
                                // stacking on it.
                                finish();
                            } else {
                                Utils.showToast(mContext, obj.getString("return_info"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored; the next pick makes a new filePath anyway.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
        case REQUESTCODE_LOCATION:
            // The map picker returns latitude and longitude as doubles, stored here as strings,
            // plus an address string.
            Bundle bundle = data.getExtras();
            loc_latitude = String.valueOf(bundle.getDouble("latitude"));
            loc_longitude = String.valueOf(bundle.getDouble("longitude"));
            tvLocation.setText(bundle.getString("address"));
            // The address field is filled only when empty, so text the user typed is kept.
            if (etAddress.getText().toString().equals("")) {
                etAddress.setText(bundle.getString("address"));
            }
            break;
        case REQUESTCODE_GALLERY:
            // the picker hands the picture as a uri: copy it to filePath
            if (data != null && data.getData() != null) {
                Utils.copyToFile(mContext, data.getData(), filePath);
            }
            // upload runs even when no uri came back; its file-existence check then reports the
            // failure.
            upload();
            break;
        case REQUESTCODE_CAMERA:
            upload();
            break;
        }
    }

    private void upload() {
        // A missing file shows a toast and nothing is saved or uploaded.
        if (filePath == null || !new File(filePath).exists()) {
            Utils.showToast(mContext, "获取图像失败");
            return;
        }
        // pictures are saved under the event's hid: a new event is saved as a draft first
        if (hid == 0) {
            save(false);
        } else {
            pd.show();
            new UploadTask().execute();
        }
    }

    /**
     * Uploads filePath to huodong/{hid}/banner.jpg or huodong/{hid}/{imgName}.
     */
    public class UploadTask extends AsyncTask<Void, Void, String> {

        /**
         * The name is fixed when the task is built on the UI thread, so the uploaded file and the
         * block's img_name match. The banner always overwrites banner.jpg, while other pictures
         * are named by the current milliseconds.
         */
        String imgName = isBanner ? "banner.jpg" : System.currentTimeMillis() + ".jpg";

        @Override
        protected String doInBackground(Void... params) {
            String str = null;
            try {
                // With hid 15 the path is /huodong/15/banner.jpg; hid is non-zero by now because
                // upload saves a new event first.
                String Save_path = File.separator + "huodong/" + hid + "/" + imgName;
                // The policy is built from the save path, the expiration constant and the bucket
                // name, and the signature from that policy; both go with the file to
                // Uploader.upload.
                String policy = UpYunUtils.makePolicy(Save_path, Constant.UPYUN_EXPIRATION, "yuanju");
                String signature = UpYunUtils.signature(policy + "&" + "YOUR_UPYUN_FORM_API_SECRET");
                str = Uploader.upload(policy, signature, "yuanju", filePath);
            } catch (UpYunException e) {
                e.printStackTrace();
            }
            return str;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the result is checked, so it closes on failure too.
            pd.dismiss();
            if (result == null) {
                Utils.showToast(mContext, "图片上传失败");
                return;
            }
            if (isBanner) {
                // The banner's URL never changes for a given hid, so the memory and disk caches
                // are both cleared in full to make the new picture load.
                imageLoader.clearMemoryCache();
                imageLoader.clearDiskCache();
                imageLoader.displayImage(Utils.getHuodongUrl(hid), ivBanner, DSApplication.options);
            } else {
                // With editPos at 0 or more the existing block gets the new picture and its
                // content is cleared; with -1 a new block is appended. The block list reaches the
                // server only through savePics at preview.
                HdPic pic = editPos >= 0 ? picList.get(editPos) : new HdPic();
                pic.setHid(hid);
                pic.setImg_name(imgName);
                pic.setContent("");
                if (editPos < 0) {
                    picList.add(pic);
                }
                picAdapter.notifyDataSetChanged();
            }
        }
    }
}

/*
 * Lets the user write a post, attach pictures and send it. Tapping the add tile opens the picture
 * dialog. Its listener picks a fresh filePath and starts the camera or the gallery, and
 * onActivityResult hands the file at that path to addPic, which records it in picPaths and shows a
 * thumbnail. Send runs publish, which posts the text and picture count first. Only after the
 * server returns an fid does UploadTask read picPaths and that fid on a background thread. Every
 * screen that finishes successfully ends with finish(), so a failed create leaves the user on the
 * form to retry.
 */
package com.mc.danshen.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.constants.Constant;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.utils.DensityUtil;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CustomDialog;
import com.mc.danshen.widget.DialogListener;
import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunException;
import com.upyun.api.utils.UpYunUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Publishes a post. Extras: "tid" (a topic; 0 = none or a new one) and "topic_name" (with tid 0,
 * the topic to create; absent = a plain post). Text plus up to MAX_PIC pictures: feed/create
 * gives the fid, then each picture goes to UpYun as feed/{fid/1000}/{fid}_{i}.jpg.
 */
public class DongtaiPubActivity extends BaseActivity {

    /**
     * addPic hides the add tile when picPaths reaches this count, and removing a thumbnail shows
     * it again, so the UI never collects more than four pictures.
     */
    private static final int MAX_PIC = 4;
    /**
     * Both request codes are checked in onActivityResult to tell the two picker results apart; any
     * other code is ignored there.
     */
    private static final int REQUESTCODE_CAMERA = 20003;
    private static final int REQUESTCODE_GALLERY = 20004;

    Context mContext;
    TextView btnSend, tvTopic;
    EditText etContent;
    LinearLayout picWrap;
    ImageView btnAddPic;
    DialogListener picListener, textListener;
    ProgressDialog pd;

    /**
     * tid and topicName come from the launching intent and are sent unchanged by publish.
     */
    int tid;
    String topicName;
    /**
     * Filled from the feed/create response in publish; UploadTask reads it to build every remote
     * path, so it must be set before the task starts.
     */
    int fid;
    /**
     * The order here is both the thumbnail order and the upload order: element i is uploaded as
     * number i+1.
     */
    List<String> picPaths = new ArrayList<String>();
    private String imageDir;
    /**
     * Overwritten with a new timestamped name on every camera or gallery choice; onActivityResult
     * reads it back, so it always refers to the most recent picker launch.
     */
    private String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dongtai_pub);
        initView();
    }

    private void initView() {
        mContext = this;
        tid = getIntent().getIntExtra("tid", 0);
        topicName = getIntent().getStringExtra("topic_name");
        // A file-name prefix rather than a directory: filePath appends the current millis and
        // ".jpg", giving external storage + "/xj_<millis>.jpg".
        imageDir = Environment.getExternalStorageDirectory() + File.separator + "xj_";
        pd = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
        pd.setMessage("图片上传中...");
        // Not cancelable, so the dialog cannot be dismissed during UploadTask; only onPostExecute
        // dismisses it.
        pd.setCancelable(false);

        tvTopic = (TextView) findViewById(R.id.tv_topic);
        // With a null or empty topic name, tvTopic keeps the visibility it has in the layout.
        if (topicName != null && !topicName.equals("")) {
            tvTopic.setText("#" + topicName + "#");
            tvTopic.setVisibility(View.VISIBLE);
        }
        etContent = (EditText) findViewById(R.id.et_content);
        picWrap = (LinearLayout) findViewById(R.id.pic_wrap);

        // Receives the text edited in the pub text dialog, replaces the content with it and puts
        // the cursor at the end.
        textListener = new DialogListener() {
            @Override
            public void showDialog(Object obj) {
                etContent.setText((String) obj);
                etContent.setSelection(etContent.getText().length());
            }
        };
        // The dialog reports "text", "camera" or anything else; every value other than "text" or
        // "camera" is treated as the gallery.
        picListener = new DialogListener() {
            @Override
            public void showDialog(Object obj) {
                String msg = (String) obj;
                if (msg.equals("text")) {
                    CustomDialog.createPubTextDialog(mContext, textListener, etContent.getText().toString()).show();
                    return;
                }
                filePath = imageDir + System.currentTimeMillis() + ".jpg";
                if (msg.equals("camera")) {
                    Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
                    // The camera writes the full image straight to filePath, so success is judged
                    // later by whether that file exists.
                    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
                    intentFromCapture.putExtra("orientation", 0);
                    startActivityForResult(intentFromCapture, REQUESTCODE_CAMERA);
                } else {
                    // The gallery returns a content Uri rather than a file, which onActivityResult
                    // copies into filePath.
                    Intent intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT, null);
                    intentFromGallery.setType("image/*");
                    startActivityForResult(intentFromGallery, REQUESTCODE_GALLERY);
                }
            }
        };

        btnAddPic = (ImageView) findViewById(R.id.btn_add_pic);
        btnAddPic.setOnTouchListener(Utils.TouchDark);
        btnAddPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialog.createPubPicDialog(mContext, picListener).show();
            }
        });

        btnSend = (TextView) findViewById(R.id.btn_send);
        btnSend.setOnTouchListener(Utils.TouchDark);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick adds nothing and leaves picPaths unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The copy happens first, so the existence check below covers both sources with one test.
        if (requestCode == REQUESTCODE_GALLERY && data != null && data.getData() != null) {
            Utils.copyToFile(mContext, data.getData(), filePath);
        }
        if (requestCode == REQUESTCODE_CAMERA || requestCode == REQUESTCODE_GALLERY) {
            // A missing file covers a camera that wrote nothing and a gallery copy that failed;
            // both end in the toast.
            if (new File(filePath).exists()) {
                addPic(filePath);
            } else {
                Utils.showToast(mContext, "获取图像失败");
            }
        }
    }

    /**
     * Shows the picture as a thumbnail before the add tile; a tap on it takes it out again.
     */
    private void addPic(final String path) {
        picPaths.add(path);
        final ImageView iv = new ImageView(mContext);
        int size = DensityUtil.dip2px(mContext, 70);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.rightMargin = DensityUtil.dip2px(mContext, 8);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 4 decodes at a quarter of the width and height, one sixteenth of the
        // pixels, which is enough for a 70dp thumbnail; the full file is still what gets uploaded.
        options.inSampleSize = 4;
        Bitmap bm = BitmapFactory.decodeFile(path, options);
        if (bm != null) {
            iv.setImageBitmap(bm);
        } else {
            iv.setBackgroundColor(0xffdddddd);
        }
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the first equal string; each path carries its own millis, so normally
                // that is this picture.
                picPaths.remove(path);
                picWrap.removeView(iv);
                btnAddPic.setVisibility(View.VISIBLE);
            }
        });
        // Inserting at childCount - 1 keeps the last child at the end: with two thumbnails plus
        // that child (3 children), the new view goes in at index 2.
        picWrap.addView(iv, picWrap.getChildCount() - 1, params);
        if (picPaths.size() >= MAX_PIC) {
            btnAddPic.setVisibility(View.GONE);
        }
    }

    private void publish() {
        String content = etContent.getText().toString();
        // Whitespace-only text is rejected only when there is no picture; pictures alone are a
        // valid post.
        if (content.trim().equals("") && picPaths.size() == 0) {
            Utils.showToast(mContext, R.string.not_empty);
            return;
        }
        // The city is field 3 of the location, as the feed lists send it.
        String cityId = "0";
        String locStr = DSApplication.getInstance().getLocation();
        // split takes a regex, so the bar is escaped; the length check guarantees index 3 exists.
        // For example, "a|b|c|12" yields "12", and anything shorter keeps "0".
        if (locStr != null && locStr.split("\\|").length > 3) {
            cityId = locStr.split("\\|")[3];
        }
        RequestParams params = new RequestParams();
        params.put("tid", String.valueOf(tid));
        params.put("topic_name", topicName);
        params.put("content", content);
        // The count is taken at send time, before any upload, so it does not reflect later upload
        // failures.
        params.put("pic_num", String.valueOf(picPaths.size()));
        params.put("city_id", cityId);
        HttpRequest.objAction(mContext, params, "http://server.example/index.php?r=feed/create",
                new AbstractHttpRequestCallBack<JSONObject>(mContext) {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        // On any code other than 1000 the screen stays open with its text and
                        // pictures, so the user can send again.
                        if (obj.optInt("return_code") != 1000) {
                            Utils.showToast(mContext, obj.optString("return_info"));
                            return;
                        }
                        // fid must be stored before UploadTask runs, because doInBackground reads
                        // the field rather than a parameter.
                        fid = obj.optInt("fid");
                        if (picPaths.size() > 0) {
                            pd.show();
                            new UploadTask().execute();
                        } else {
                            Utils.showToast(mContext, "发布成功");
                            finish();
                        }
                    }
                });
    }

    /**
     * Uploads the pictures in order as {fid}_1.jpg, {fid}_2.jpg ...; returns how many failed.
     */
    public class UploadTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            int failed = 0;
            for (int i = 0; i < picPaths.size(); i++) {
                String str = null;
                try {
                    // fid / 1000 is integer division: fid 123456 with i = 0 gives
                    // "/feed/123/123456_1.jpg".
                    String Save_path = File.separator + "feed/" + fid / 1000 + "/" + fid + "_" + (i + 1) + ".jpg";
                    String policy = UpYunUtils.makePolicy(Save_path, Constant.UPYUN_EXPIRATION, "yuanju");
                    // The signature is computed over the policy joined by "&" to the key string,
                    // and Uploader gets both along with the local file path.
                    String signature = UpYunUtils.signature(policy + "&" + "YOUR_UPYUN_FORM_API_SECRET");
                    str = Uploader.upload(policy, signature, "yuanju", picPaths.get(i));
                } catch (UpYunException e) {
                    e.printStackTrace();
                }
                // A thrown UpYunException also leaves str null, so it counts as a failure and the
                // loop goes on to the next picture.
                if (str == null) {
                    failed++;
                }
            }
            return failed;
        }

        @Override
        protected void onPostExecute(Integer failed) {
            super.onPostExecute(failed);
            pd.dismiss();
            // The post already exists once uploads start, so both branches report success and
            // finish; only the message adds the failure count.
            if (failed == 0) {
                Utils.showToast(mContext, "发布成功");
            } else {
                Utils.showToast(mContext, "发布成功，" + failed + "张图片上传失败");
            }
            finish();
        }
    }
}

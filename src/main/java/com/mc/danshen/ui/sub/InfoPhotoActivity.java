/*
 * Manages the signed-in user's portrait photos. mList always ends with an empty Photo, which the
 * adapter draws as the add tile, and loadPhotos rebuilds the list on each resume. Adding a photo
 * goes through a chain of activity results: the dialog picks camera or gallery and sets filePath,
 * the camera result is cropped in place, and the gallery or crop result calls uploadPhoto.
 * UploadTask then sends the file to UpYun off the main thread and registers its name with the
 * server. filePath is saved across recreation because the camera may outlive this activity.
 */
package com.mc.danshen.ui.sub;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.adapter.MyPhotoAdapter;
import com.mc.danshen.constants.Constant;
import com.mc.danshen.domain.Photo;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.AddPhotoListener;
import com.mc.danshen.widget.CustomDialog;
import com.mc.danshen.widget.DialogListener;
import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunException;
import com.upyun.api.utils.UpYunUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * My portrait photos: the grid of photo/list plus an add tile (camera or gallery, uploaded to
 * UpYun and then registered with photo/upload). Extra "source" 1 = opened from the "no portrait
 * photos yet" prompt, which shows the tip.
 */
public class InfoPhotoActivity extends BaseActivity {

    Context mContext;
    GridView gridView;
    TextView tvTip;
    MyPhotoAdapter adapter;
    /**
     * Shared with the adapter, so changes need only a call to notifyDataSetChanged.
     */
    List<Photo> mList = new ArrayList<Photo>();
    UserInfo loginInfo;
    DialogListener photoListener;
    ProgressDialog pd;

    /**
     * The external storage root plus a fixed prefix; each pick appends the current millis and
     * ".jpg".
     */
    private String imageDir;
    /**
     * Set when a dialog choice is made and read by every later step; it is null until then.
     */
    private String filePath;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask always runs afterwards
     * on the main thread.
     */
    private String imgName;

    /**
     * Request codes that tell onActivityResult which step just returned.
     */
    private static final int REQUESTCODE_CAMERA = 20003;
    private static final int REQUESTCODE_GALLERY = 20004;
    private static final int REQUESTCODE_CROP_PICTURE = 20005;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_photo);
        initView();
        // The camera's file, when the system recreated this screen while the camera was open.
        if (savedInstanceState != null) {
            filePath = savedInstanceState.getString("filePath");
        }
    }

    private void initView() {
        mContext = this;
        loginInfo = DSApplication.getInstance().getUserInfo();
        imageDir = Environment.getExternalStorageDirectory() + File.separator + "xj_";
        pd = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
        pd.setMessage("照片上传中...");
        pd.setCancelable(false);

        tvTip = (TextView) findViewById(R.id.tv_tip);
        if (getIntent().getIntExtra("source", 0) == 1) {
            tvTip.setVisibility(View.VISIBLE);
        }

        gridView = (GridView) findViewById(R.id.gridview);
        // The last entry is the add tile.
        mList.add(new Photo());
        adapter = new MyPhotoAdapter(mContext, mList, new AddPhotoListener() {
            @Override
            public void clickAddPhoto() {
                // photoListener is read when the tile is clicked, so assigning it later in
                // initView still works.
                CustomDialog.createPhotoDialog(mContext, photoListener).show();
            }
        }, loginInfo.getUid());
        gridView.setAdapter(adapter);

        photoListener = new DialogListener() {
            @Override
            public void showDialog(Object object) {
                String msg = (String) object;
                // A fresh name for each pick, so a new photo never overwrites an earlier file.
                filePath = imageDir + System.currentTimeMillis() + ".jpg";
                if (msg.equals("camera")) {
                    Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
                    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
                    intentFromCapture.putExtra("orientation", 0);
                    startActivityForResult(intentFromCapture, REQUESTCODE_CAMERA);
                } else {
                    Intent intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT, null);
                    intentFromGallery.setType("image/*");
                    // The gallery is asked to crop to a 640x640 square into filePath itself, so
                    // its result goes straight to upload without startPhotoZoom.
                    intentFromGallery.putExtra("crop", "true");
                    intentFromGallery.putExtra("aspectX", 1);
                    intentFromGallery.putExtra("aspectY", 1);
                    intentFromGallery.putExtra("outputX", 640);
                    intentFromGallery.putExtra("outputY", 640);
                    intentFromGallery.putExtra("return-data", false);
                    intentFromGallery.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
                    intentFromGallery.putExtra("noFaceDetection", false);
                    startActivityForResult(intentFromGallery, REQUESTCODE_GALLERY);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, since the gallery may have deleted photos.
        loadPhotos();
    }

    private void loadPhotos() {
        HttpRequest.photoList(mContext, new AbstractHttpRequestCallBack<List<Photo>>(mContext) {
            @Override
            public void onSuccess(List<Photo> list) {
                // Cleared first so nothing is listed twice; the add tile is then added back at the
                // end.
                mList.clear();
                mList.addAll(list);
                mList.add(new Photo());
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("filePath", filePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns another result code and does nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUESTCODE_CAMERA:
                // The camera wrote the full-size picture to filePath, and the crop reads and
                // overwrites that same uri.
                startPhotoZoom(Uri.fromFile(new File(filePath)));
                break;
            case REQUESTCODE_GALLERY:
                // A picker that ignores EXTRA_OUTPUT returns the picture as a content uri.
                if (!new File(filePath).exists() && data != null && data.getData() != null) {
                    Utils.copyToFile(mContext, data.getData(), filePath);
                }
                // If neither source produced the file, uploadPhoto shows its failure toast.
                uploadPhoto();
                break;
            case REQUESTCODE_CROP_PICTURE:
                uploadPhoto();
                break;
            default:
                break;
            }
        }
    }

    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 640);
        intent.putExtra("outputY", 640);
        // The output uri equals the input, so the cropped image replaces the camera file at
        // filePath.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, REQUESTCODE_CROP_PICTURE);
    }

    private void uploadPhoto() {
        // Covers a null path, when nothing was picked since recreation, and a picker or crop that
        // wrote no file.
        if (filePath == null || !new File(filePath).exists()) {
            Utils.showToast(mContext, "获取图像失败");
            return;
        }
        // The dialog cannot be cancelled, so it blocks the screen until onPostExecute dismisses
        // it.
        pd.show();
        new UploadTask().execute();
    }

    /**
     * Uploads filePath to /photo/{uid/100000}/{uid/1000}/{uid}/{imgName}, the path
     * Utils.getPhotoUri reads, then registers imgName with photo/upload.
     */
    public class UploadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String str = null;
            try {
                imgName = System.currentTimeMillis() + ".jpg";
                // Buckets the file by uid using integer division, for example uid 1234567 gives
                // /photo/12/1234/1234567/ followed by imgName.
                String Save_path = File.separator + "photo/" + loginInfo.getUid() / 100000 + "/"
                        + loginInfo.getUid() / 1000 + "/" + loginInfo.getUid() + "/" + imgName;
                String policy = UpYunUtils.makePolicy(Save_path, Constant.UPYUN_EXPIRATION, "yuanju");
                String signature = UpYunUtils.signature(policy + "&" + "YOUR_UPYUN_FORM_API_SECRET");
                str = Uploader.upload(policy, signature, "yuanju", filePath);
            } catch (UpYunException e) {
                // An UpYunException leaves str null, which onPostExecute reports as a failed
                // upload.
                e.printStackTrace();
            }
            return str;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed before the result check, so the dialog closes on both failure and success.
            pd.dismiss();
            if (result == null) {
                Utils.showToast(mContext, "照片上传失败");
                return;
            }
            // Only the file name is sent; the server places it under the uid path built in
            // doInBackground.
            HttpRequest.photoUpload(mContext, imgName, new AbstractHttpRequestCallBack<Photo>(mContext) {
                @Override
                public void onSuccess(Photo photo) {
                    // Before the add tile, which stays last.
                    mList.add(mList.size() - 1, photo);
                    adapter.notifyDataSetChanged();
                    // Re-read from DSApplication instead of using the field, so the count is added
                    // to the latest stored user.
                    loginInfo = DSApplication.getInstance().getUserInfo();
                    loginInfo.setPhoto_num(loginInfo.getPhoto_num() + 1);
                    DSApplication.getInstance().setUserInfo(loginInfo);
                    Utils.showToast(mContext, "照片上传成功");
                }
            });
        }
    }
}

/*
 * Collects a new user's profile (nickname, birth date, gender, enrolment year with education
 * level, school and an optional avatar), checks it and posts it to the server. Click handlers,
 * dialog listeners and activity results each fill shared fields, and save() reads them all when
 * the user submits. An avatar goes through one shared file, filePath: the camera writes it, then
 * the crop screen rewrites it in place. A gallery pick writes it cropped directly. UploadTask then
 * sends that file to UpYun, and a success sets is_avatar for the later save(). On a successful
 * save the returned UserInfo replaces the app's stored user and MainActivity opens.
 */
package com.mc.danshen.ui.sub;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.constants.Constant;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.ui.MainActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CircularImageView;
import com.mc.danshen.widget.CustomDialog;
import com.mc.danshen.widget.DialogListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunException;
import com.upyun.api.utils.UpYunUtils;

import java.io.File;

/**
 * 默认信息填写
 * 
 */
public class RegInfoActivity extends BaseActivity implements View.OnClickListener{
	
	RelativeLayout birthWrap,ruxueWrap,schoolWrap;
	TextView tvBirth,tvRuxue,tvSchool;
	CircularImageView avatar;
	EditText etName;				//昵称
	LinearLayout boyWrap,girlWrap;	//性别
	DatePickerDialog datePicker;	//出生年月
	Button btnSubmit;
	
	Context mContext;
	UserInfo loginInfo;
	CustomDialog avatarDialog;
	DialogListener avatarListener,ruxueListener;
	ProgressDialog pd;
	
	/**
	 * Zero means not yet chosen; save() refuses to submit while gender, birth_year, ruxue_year or
	 * school_id is still 0. gender becomes 1 for the boy row and 2 for the girl row.
	 */
	int gender = 0;
	int birth_year = 0;			//出生日期
	int birth_month = 0;
	int birth_day = 0;
	/**
	 * Stays 0 unless an upload finishes with a non-null result.
	 */
	int is_avatar = 0;			//是否有图像
	int ruxue_year = 0;			//入学时间
	int school_id = 0;			//学校ID
	/**
	 * city_id and pr_id are filled from the school pick, but save() does not send them.
	 */
	int city_id = 0;			//城市ID
	int pr_id = 0;
	int now_year = 0;
	String school_name;			//学校名称
	String city_name;
	String area_name;
	int xueli = 0;				//学历
	int area_id = 0;
	
	/**
	 * Each new photo path appends the current time in milliseconds and ".jpg" to this prefix,
	 * giving a fresh file per attempt.
	 */
	private String imageDir;
	/**
	 * The single file shared by the capture, gallery, crop and upload steps; it is reassigned each
	 * time a photo source is picked.
	 */
	private String filePath;
	
	/**
	 * These codes tell the results apart in onActivityResult; SELECT_FINISH marks the school
	 * picker's result.
	 */
	private static final int REQUESTCODE_CAMERA = 20003;
	private static final int REQUESTCODE_GALLERY = 20004;
	private static final  int REQUESTCODE_CROP_PICTURE = 20005;
	private static final int SELECT_FINISH = 1001;
	
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg_info);
		initView();
		// The camera's file, when the system recreated this screen while the camera was open.
		if (savedInstanceState != null) {
			filePath = savedInstanceState.getString("filePath");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera result can reach a recreated activity, and without this the crop step would
		// lose the file it must open.
		outState.putString("filePath", filePath);
	}
	
	private void initView(){
		mContext = this;
		setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
		loginInfo = DSApplication.getInstance().getUserInfo();
		
		imageDir = Environment.getExternalStorageDirectory() + File.separator + "xj_";
		avatar = (CircularImageView) findViewById(R.id.avatar);
		// The loader must be set up here, because onPostExecute later calls displayImage to show
		// the uploaded avatar.
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
		Time time = new Time();
		time.setToNow();
		// Passed to the enrolment-year dialog when it opens.
		now_year = time.year;
		
		etName = (EditText) findViewById(R.id.et_nickname);
		etName.addTextChangedListener(new TextWatcher() {
			
			private CharSequence temp;
			private int editStart;
			private int editEnd;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				temp = s;
			}
			
			// When temp holds more than 15 characters, the character just before the cursor is
			// deleted and the cursor is put back at its old start. For example, typing a 16th
			// character with the cursor at 16 removes index 15.
			@Override
			public void afterTextChanged(Editable s) {
				editStart = etName.getSelectionStart();
                editEnd = etName.getSelectionEnd();
                if (temp.length() > 15) {
                	Utils.showToast(mContext, R.string.username_over);
                    s.delete(editStart-1, editEnd);
                    int tempSelection = editStart;
                    etName.setText(s);
                    etName.setSelection(tempSelection);
                }
			}
		});
		
		// The listener's month is zero-based, so one is added before storing it. The initial month
		// 10 therefore opens the picker on November.
		datePicker = new DatePickerDialog(mContext, DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				birth_year = year;
				birth_month = monthOfYear + 1;
				birth_day = dayOfMonth;
				tvBirth.setText(birth_year+"年" + birth_month+ "月" + birth_day +"日");
			}
		}, 1995, 10, 29);
		
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		
		birthWrap = (RelativeLayout) findViewById(R.id.birth_wrap);
		ruxueWrap = (RelativeLayout) findViewById(R.id.ruxue_wrap);
		schoolWrap = (RelativeLayout) findViewById(R.id.school_wrap);
		boyWrap = (LinearLayout) findViewById(R.id.boy_wrap);
		girlWrap = (LinearLayout) findViewById(R.id.girl_wrap);
		birthWrap.setOnTouchListener(Utils.TouchDark);
		ruxueWrap.setOnTouchListener(Utils.TouchDark);
		schoolWrap.setOnTouchListener(Utils.TouchDark);
		
		birthWrap.setOnClickListener(this);
		ruxueWrap.setOnClickListener(this);
		schoolWrap.setOnClickListener(this);
		avatar.setOnClickListener(this);
		boyWrap.setOnClickListener(this);
		girlWrap.setOnClickListener(this);
		
		tvBirth = (TextView) findViewById(R.id.edit_birth);
		tvRuxue = (TextView) findViewById(R.id.tv_ruxue);
		tvSchool = (TextView) findViewById(R.id.tv_school);
		
		// Receives "camera" or another choice from the photo dialog, and both branches first pick
		// a new filePath.
		avatarListener = new DialogListener() {
			@Override
			public void showDialog(Object object) {
				String msg = (String) object;
				filePath = imageDir + System.currentTimeMillis() + ".jpg";
				if (msg.equals("camera")) {
					Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
					intentFromCapture.putExtra("orientation", 0);
					startActivityForResult(intentFromCapture,REQUESTCODE_CAMERA);
				}else {
					// The gallery request already asks for a square 400x400 crop written to
					// filePath, so its result skips startPhotoZoom.
					Intent intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT, null);
					intentFromGallery.setType("image/*");
					intentFromGallery.putExtra("crop", "true");
					intentFromGallery.putExtra("aspectX", 1);
					intentFromGallery.putExtra("aspectY", 1);
					intentFromGallery.putExtra("outputX", 400);
					intentFromGallery.putExtra("outputY", 400);
					intentFromGallery.putExtra("return-data", false);
					intentFromGallery.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(filePath)));
					intentFromGallery.putExtra("noFaceDetection", false);
					startActivityForResult(intentFromGallery, REQUESTCODE_GALLERY);
				}
			}
		};
		
		// Expects "year;level", for example "2012;3", which sets ruxue_year to 2012 and xueli to 3
		// and shows "2012年".
		ruxueListener = new DialogListener() {
			@Override
			public void showDialog(Object object) {
				String msg = (String) object;
				String[] info = msg.split(";");
				tvRuxue.setText(info[0]+"年");
				
				ruxue_year = Integer.valueOf(info[0]);
				xueli = Integer.valueOf(info[1]);
			}
		};
		
		pd = new ProgressDialog(mContext,ProgressDialog.THEME_HOLO_LIGHT);
		pd.setMessage(getString(R.string.avatar_uploading));
	}
	
	/**
	 * Checks run in a fixed order and only the first missing field is reported, so an empty
	 * nickname hides every later problem.
	 */
	public void save(View v){
		String name = etName.getText().toString();
		
		if (name.equals("")) {
			Utils.showToast(mContext, R.string.nickname_not_empty);
		}else if (birth_year==0) {
			Utils.showToast(mContext, R.string.birth_not_empty);
		}else if (gender==0) {
			Utils.showToast(mContext, R.string.gender_not_empty);
		} else if (ruxue_year==0) {
			Utils.showToast(mContext, R.string.hangye_not_empty);
		} else if (school_id==0) {
			Utils.showToast(mContext, R.string.school_not_empty);
		}else {
			RequestParams params = new RequestParams();
			params.put("nickname", name);
			params.put("gender", String.valueOf(gender));
			params.put("ruxue_year", String.valueOf(ruxue_year));
			params.put("school_id", String.valueOf(school_id));
			params.put("xueli", String.valueOf(xueli));
			params.put("school_name", school_name);
			params.put("birth_year", String.valueOf(birth_year));
			params.put("birth_month", String.valueOf(birth_month));
			params.put("birth_day", String.valueOf(birth_day));
			params.put("area_id", String.valueOf(area_id));
			params.put("area_name", area_name);
			params.put("is_avatar", String.valueOf(is_avatar));
			
			// Only success is handled here, replacing the app's stored user before leaving; a
			// failed request leaves the form as it is.
			HttpRequest.regInfo(mContext, params, new AbstractHttpRequestCallBack<UserInfo>(mContext) {
				@Override
				public void onSuccess(UserInfo t) {
					DSApplication.getInstance().setUserInfo(t);
					startActivity(new Intent(mContext, MainActivity.class));
					finish();
				}
			});
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ruxue_wrap:
			CustomDialog.createRuxueSelectDialog(mContext, now_year, ruxueListener).show();
			break;
		case R.id.birth_wrap:
			datePicker.show();
			break;
		case R.id.avatar:
			avatarDialog = CustomDialog.createPhotoDialog(mContext, avatarListener);
			avatarDialog.show();
			break;
		// Both rows keep their first child's selected state opposite, so the two look exclusive,
		// and a notice about gender appears on every tap.
		case R.id.boy_wrap:
			boyWrap.getChildAt(0).setSelected(true);
			girlWrap.getChildAt(0).setSelected(false);
			gender = 1;
			Utils.showDialog(mContext, R.string.gender_no_change);
			break;
		case R.id.girl_wrap:
			boyWrap.getChildAt(0).setSelected(false);
			girlWrap.getChildAt(0).setSelected(true);
			gender = 2;
			Utils.showDialog(mContext, R.string.gender_no_change);
			break;
		case R.id.school_wrap:
			// The school, city and area values come back through SELECT_FINISH in
			// onActivityResult.
			startActivityForResult(new Intent(mContext, SelectProvinceActivity.class), SELECT_FINISH);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancelled pick, leaves every field and
		// filePath unchanged.
		if (resultCode==RESULT_OK) {
			switch (requestCode) {
			case SELECT_FINISH:
				tvSchool.setText(data.getStringExtra("school_name"));
				
				school_id = data.getIntExtra("school_id", 0);
				school_name = data.getStringExtra("school_name");
				city_id = data.getIntExtra("city_id", 0);
				city_name = data.getStringExtra("city_name");
				area_id = data.getIntExtra("area_id", 0);
				area_name = data.getStringExtra("area_name");
				pr_id = data.getIntExtra("pr_id", 0);
				break;
			case REQUESTCODE_CAMERA:
				// A camera photo is not cropped yet, so it goes through the crop screen before
				// upload.
				startPhotoZoom(Uri.fromFile(new File(filePath)));
				break;
			// The gallery intent already asked for a cropped image written to filePath, so this
			// path skips the crop step and uploads directly. A picker that leaves that file alone
			// hands the picture back as a uri instead.
			case REQUESTCODE_GALLERY:
				if (!new File(filePath).exists() && data != null && data.getData() != null) {
					Utils.copyToFile(mContext, data.getData(), filePath);
				}
				alterPhoto(Uri.fromFile(new File(filePath)));
				break;
			case REQUESTCODE_CROP_PICTURE:
				// The crop screen wrote its output over filePath, so the upload reads the same
				// file.
				alterPhoto(Uri.fromFile(new File(filePath)));
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * The output target is the input uri itself, so the cropped 400x400 square replaces the
	 * original photo in the file.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 400);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, REQUESTCODE_CROP_PICTURE);
	}
	
	/**
	 * Only the uri's null check uses the argument; UploadTask reads filePath itself. The dialog
	 * shows before the task starts and is dismissed in onPostExecute.
	 */
	private void alterPhoto(Uri uri) {
		try {
			if (uri == null) {
				Utils.showToast(mContext, "获取图像失败");
			} else {
				pd.show();
				new UploadTask().execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToast(this, R.string.avatar_upload_failure);
		} catch (OutOfMemoryError e) {
			Utils.showToast(this, R.string.avatar_upload_failure);
		}
	}
	
	public class UploadTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			String str = null;
			try {
				// The uid is split into two directory levels, so a uid of 1234567 gives
				// /avatar/12/1234/avatar_1234567.jpg with whole-number division.
				String Save_path = File.separator + "avatar/" + loginInfo.getUid() / 100000 + "/" + loginInfo.getUid() / 1000 +"/" + "avatar_" + loginInfo.getUid() + ".jpg";
				String policy = UpYunUtils.makePolicy(Save_path, Constant.UPYUN_EXPIRATION, "YOUR_UPYUN_BUCKET");
				// The form signature is computed over the policy joined to the form key with "&".
				String signature = UpYunUtils.signature(policy + "&" + "YOUR_UPYUN_FORM_API_KEY");
				str = Uploader.upload(policy, signature, "YOUR_UPYUN_BUCKET", filePath);
			} catch (UpYunException e) {
				e.printStackTrace();
			}
			
			// Remains null when UpYunException is thrown, and onPostExecute treats null as a
			// failed upload.
			return str;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Set only when the upload stored the avatar; save() sends it as is_avatar.
			if (result != null) {
				is_avatar = 1;
				imageLoader.displayImage(Utils.getAvatarUrl(loginInfo.getUid()), avatar, DSApplication.options);
				Utils.showToast(mContext, R.string.avatar_upload_success);
			} else {
				Utils.showToast(mContext, R.string.avatar_upload_failure);
			}
			
			// Runs after either branch, so the progress dialog closes whether the upload worked or
			// not.
			pd.dismiss();
		}
	}
}

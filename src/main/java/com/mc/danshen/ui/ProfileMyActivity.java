/*
 * Shows the signed-in user's profile and lets them edit it. onCreate runs initView, which finds
 * the views and builds the dialog listeners, and then initData, which fetches the user and always
 * ends in updateUi. updateUi fills every view from the user held by DSApplication and rebuilds the
 * birth-date picker. Each edit dialog sends only the changed fields through updateInfo, whose
 * success stores the returned user and calls updateUi again. Avatar changes pass from the camera
 * or gallery, through an optional crop, to UploadTask, and all these steps share filePath, which
 * survives recreation through onSaveInstanceState.
 */
package com.mc.danshen.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.easemob.util.DensityUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.constants.Constant;
import com.mc.danshen.domain.Photo;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.sub.InfoPhotoActivity;
import com.mc.danshen.ui.sub.InfoSignatureActivity;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 个人信息
 */

public class ProfileMyActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Set to this in initView and used as the context for dialogs, requests and toasts.
	 */
	Context mContext;
	RelativeLayout headerWrap, editSignatureWrap, photoWrap, birthWrap,
			heightWrap, homeWrap, zhuanyeWrap, ruxueWrap;
	Button btnBack;

	TextView tvGender, tvUsername, tvHome, tvZhuanye, tvSchool, tvRuxue,
			tvHeight, tvBirth, tvSignature;
	TextView titleUsername, titlePhoto;
	CircularImageView imagePortrait;
	ImageView imageBg;
	PullToRefreshScrollView scrollWrap;
	UserInfo loginInfo;

	List<Photo> iData = new ArrayList<Photo>();

	/**
	 * True while the header is transparent, so TouchListenerImpl repaints the header only when the
	 * scroll offset crosses its threshold.
	 */
	boolean isTop = true;
	/**
	 * Shown on the first load and during an avatar upload; dismissed by updateUi and by
	 * UploadTask.onPostExecute.
	 */
	ProgressDialog pd;
	/**
	 * Rebuilt on every updateUi, so the birth row always opens on the stored birth date.
	 */
	DatePickerDialog datePicker;

	ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_my);
		// The camera's file, when the system recreated this screen while the camera was open.
		if (savedInstanceState != null) {
			filePath = savedInstanceState.getString("filePath");
		}
		initView();
		// Passing false shows the progress dialog; a pull-to-refresh calls initData(true) and
		// relies on the pull indicator instead.
		initData(false);
	}

	/**
	 * Counts onResume calls so the first resume, which follows onCreate's own load, does not
	 * redraw with data that is not there yet.
	 */
	int enter_time = 0;
	/**
	 * Holds 70 labels filled in initData, so the row index maps to a height as index + 140.
	 */
	String[] arrayHeight = new String[70];
	/**
	 * Ten backgrounds, picked in updateUi by the last decimal digit of the uid.
	 */
	int[] avBgs = new int[] { R.drawable.bg_header_1, R.drawable.bg_header_2,
			R.drawable.bg_header_3, R.drawable.bg_header_4,
			R.drawable.bg_header_5, R.drawable.bg_header_6,
			R.drawable.bg_header_7, R.drawable.bg_header_8,
			R.drawable.bg_header_9, R.drawable.bg_header_10, };

	private void initData(boolean isRefresh) {
		if (!isRefresh) {
			pd.show();
		}
		// Refills the same labels on every load, for example i=140 gives index 0 "140cm" and i=209
		// gives index 69 "209cm".
		for (int i = 140; i < 210; i++) {
			arrayHeight[i - 140] = String.valueOf(i) + "cm";
		}
		// Success and failure both end in updateUi so the progress dialog and the refresh
		// indicator always close; on failure the user already held by DSApplication is shown.
		HttpRequest.userInfoMy(mContext, new AbstractHttpRequestCallBack<UserInfo>(
				mContext) {

			@Override
			public void onSuccess(UserInfo user) {
				DSApplication.getInstance().setUserInfo(user);
				updateUi();
			}

			@Override
			public void onFailure(String errorMsg) {
				updateUi();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Later resumes, such as returning from the signature or photo screens, redraw from the
		// stored user without a network request.
		if (enter_time > 0) {
			updateUi();
		}
		enter_time++;
	}

	private void initView() {
		mContext = this;
		setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
		// 初始化
		imageDir = Environment.getExternalStorageDirectory() + File.separator
				+ "xj_";
		// Both the portrait and the upload result are drawn through this shared loader instance.
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
		pd = new ProgressDialog(mContext, AlertDialog.THEME_HOLO_LIGHT);
		pd.setMessage(getString(R.string.waiting));

		headerWrap = (RelativeLayout) this.findViewById(R.id.header_wrap);
		// Starts transparent to match isTop being true.
		headerWrap.setBackgroundColor(getResources()
				.getColor(R.color.transparent));

		imageBg = (ImageView) this.findViewById(R.id.image_bg);

		scrollWrap = (PullToRefreshScrollView) this.findViewById(R.id.scroll_wrap);
		scrollWrap.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						initData(true);
					}
				});
		// The listener watches the inner ScrollView's offset and returns false, so scrolling
		// itself is not blocked.
		scrollWrap.getRefreshableView().setOnTouchListener(
				new TouchListenerImpl());

		imagePortrait = (CircularImageView) this
				.findViewById(R.id.image_portrait);
		imagePortrait.setOnClickListener(this);

		titleUsername = (TextView) this.findViewById(R.id.title_username);
		titlePhoto = (TextView) this.findViewById(R.id.title_photo);

		tvUsername = (TextView) this.findViewById(R.id.tv_username);
		tvBirth = (TextView) this.findViewById(R.id.tv_birth);
		tvHome = (TextView) this.findViewById(R.id.tv_home);
		tvSchool = (TextView) this.findViewById(R.id.tv_school);
		tvRuxue = (TextView) this.findViewById(R.id.tv_ruxue);
		tvZhuanye = (TextView) this.findViewById(R.id.tv_zhuanye);
		tvHeight = (TextView) this.findViewById(R.id.tv_height);
		tvGender = (TextView) this.findViewById(R.id.tv_gender);

		photoListener = new DialogListener() {

			@Override
			public void showDialog(Object o) {
				String action = (String) o;
				// Each choice gets a new timestamped path, so a pick never lands on an earlier
				// file; onActivityResult later reads the picture back from this path.
				filePath = imageDir + System.currentTimeMillis() + ".jpg";
				if (action.equals("camera")) {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE, null);
					intent.putExtra(
							MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(filePath)));
					intent.putExtra("orientation", 0);
					// The camera result is passed on to startPhotoZoom for a square crop before
					// upload.
					startActivityForResult(intent, REQUESTCODE_CAMERA);
				} else {
					// 取得相簿内的图档
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);

					// The gallery request asks the picker itself to crop to a 400x400 square and
					// write to filePath, so its result goes straight to alterPhoto.
					intent.setType("image/*");
					intent.putExtra("crop", "true");
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", 400);
					intent.putExtra("outputY", 400);
					intent.putExtra("return-data", false);
					intent.putExtra(
							MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(filePath)));
					intent.putExtra("noFaceDetection", false);
					startActivityForResult(intent, REQUESTCODE_GALLERY);
				}
			}
		};

		photoWrap = (RelativeLayout) this.findViewById(R.id.photo_wrap);
		photoWrap.setOnTouchListener(Utils.TouchDark);
		photoWrap.setOnClickListener(this);

		ruxueWrap = (RelativeLayout) this.findViewById(R.id.ruxue_wrap);
		ruxueWrap.setOnTouchListener(Utils.TouchDark);
		ruxueWrap.setOnClickListener(this);

		birthWrap = (RelativeLayout) this.findViewById(R.id.birth_wrap);
		birthWrap.setOnTouchListener(Utils.TouchDark);
		birthWrap.setOnClickListener(this);

		homeWrap = (RelativeLayout) this.findViewById(R.id.home_wrap);
		homeWrap.setOnTouchListener(Utils.TouchDark);
		homeWrap.setOnClickListener(this);

		zhuanyeWrap = (RelativeLayout) this.findViewById(R.id.zhuanye_wrap);
		zhuanyeWrap.setOnTouchListener(Utils.TouchDark);
		zhuanyeWrap.setOnClickListener(this);

		heightWrap = (RelativeLayout) this.findViewById(R.id.height_wrap);
		heightWrap.setOnTouchListener(Utils.TouchDark);
		heightWrap.setOnClickListener(this);

		editSignatureWrap = (RelativeLayout) this
				.findViewById(R.id.edit_signature_wrap);
		editSignatureWrap.setOnClickListener(this);

		tvSignature = (TextView) this.findViewById(R.id.tv_signature);

		ruxueListener = new DialogListener() {

			@Override
			public void showDialog(Object o) {
				// Expects "year;level", for example "2015;2" sends ruxue_year 2015 and xueli 2; a
				// part that is not a number throws NumberFormatException.
				String[] ruxues = ((String) o).split(";");
				int ruxue_year = Integer.valueOf(ruxues[0]);
				int xueli = Integer.valueOf(ruxues[1]);
				Map<String, String> params = new HashMap<>();
				params.put("ruxue_year", String.valueOf(ruxue_year));
				params.put("xueli", String.valueOf(xueli));
				updateInfo(params);
			}
		};
	}

	private void updateUi() {
		// Runs first because updateUi ends every load, whether it was the first load, a refresh or
		// an update.
		pd.dismiss();
		scrollWrap.onRefreshComplete();
		// Reads the application-wide user rather than a callback argument, so the failure path
		// shows the last stored data.
		loginInfo = DSApplication.getInstance().getUserInfo();

		// 背景
		String uid = String.valueOf(loginInfo.getUid());
		// The last digit of the uid selects the image, for example uid 12347 gives "7" and
		// avBgs[7], bg_header_8.
		imageBg.setImageResource(avBgs[Integer.valueOf(uid.substring(
				uid.length() - 1, uid.length()))]);

		titlePhoto.setText("我的形象照(" + loginInfo.getPhoto_num() + "张)");
		imageLoader.displayImage(Utils.getAvatarUrl(loginInfo.getUid()),
				imagePortrait, DSApplication.options);
		titleUsername.setText(loginInfo.getNickname());

		tvUsername.setText(loginInfo.getNickname());
		tvBirth.setText(loginInfo.getBirth_year() + "年"
				+ loginInfo.getBirth_month() + "月" + loginInfo.getBirth_day()
				+ "日");
		tvZhuanye.setText(loginInfo.getZhuanye());
		tvHome.setText(loginInfo.getHome_name());
		tvSchool.setText(loginInfo.getSchool_name());
		tvRuxue.setText(loginInfo.getRuxue_year() + "年");
		// A height of zero or less leaves the label unchanged.
		if (loginInfo.getHeight() > 0) {
			tvHeight.setText(loginInfo.getHeight() + "cm");
		}
		if (loginInfo.getSignature() != null) {
			tvSignature.setText(loginInfo.getSignature());
		}
		// Only 1 shows the male label; any other value shows the female one.
		if (loginInfo.getGender() == 1) {
			tvGender.setText("男生");
		} else {
			tvGender.setText("女生");
		}
		datePicker = new DatePickerDialog(mContext,
				DatePickerDialog.THEME_HOLO_LIGHT,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker dt, int year,
							int monthOfYear, int dayOfMonth) {
						Map<String, String> params = new HashMap<>();
						params.put("birth_year", String.valueOf(year));
						// DatePicker months count from zero, so the stored month is lowered by one
						// when seeding and raised by one when sending, for example March: stored
						// 3, picker 2, sent back as 3.
						params.put("birth_month",
								String.valueOf(monthOfYear + 1));
						params.put("birth_day", String.valueOf(dayOfMonth));
						updateInfo(params);
					}
				}, loginInfo.getBirth_year(), loginInfo.getBirth_month() - 1,
				loginInfo.getBirth_day());
	}

	DialogListener photoListener;
	CustomDialog photoDialog;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_portrait:
			photoDialog = CustomDialog.createPhotoDialog(mContext,
					photoListener);
			photoDialog.show();
			break;
		case R.id.edit_signature_wrap:
			goSignature();
			break;
		case R.id.home_wrap:
			showInputDialog("家乡", INPUT_TYPE_HOME, tvHome);
			break;
		case R.id.photo_wrap:
			goPhoto();
			break;
		case R.id.ruxue_wrap:
			// Hands the current year to the enrolment-year dialog.
			Time t = new Time();
			t.setToNow();
			int now_year = t.year;
			Dialog dialog = CustomDialog.createRuxueSelectDialog(mContext,
					now_year, ruxueListener);
			dialog.show();
			break;
		case R.id.birth_wrap:
			datePicker.show();
			break;
		case R.id.height_wrap:
			Dialog alertDialog = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_LIGHT)
					.setItems(arrayHeight,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The row index maps back through arrayHeight's layout, for
									// example row 30 is 170 cm.
									int height = which + 140;
									Map<String, String> params = new HashMap<String, String>();
									params.put("height", String.valueOf(height));
									updateInfo(params);
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			alertDialog.show();
			break;
		case R.id.zhuanye_wrap:
			showInputDialog("专业", INPUT_TYPE_ZHUANYE, tvZhuanye);
			break;
		default:
			break;
		}
	}

	private void goPhoto() {
		Intent t = new Intent(mContext, InfoPhotoActivity.class);
		startActivity(t);
	}

	/**
	 * Tells showInputDialog which field to post; any value other than INPUT_TYPE_HOME is sent as
	 * zhuanye.
	 */
	private static final int INPUT_TYPE_HOME = 11;
	private static final int INPUT_TYPE_ZHUANYE = 12;

	private void showInputDialog(String title, final int type, final TextView tv) {
		final EditText editText = new EditText(this);
		editText.setBackgroundColor(Color.WHITE);
		// Prefills the current label with the cursor at its end.
		editText.setText(tv.getText().toString());
		editText.setSelection(tv.getText().toString().length());
		new AlertDialog.Builder(mContext,
				AlertDialog.THEME_HOLO_LIGHT).setTitle(title)
				.setView(editText)
				.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String name = editText.getText().toString();
								// Empty input shows a toast and sends nothing; only the exact
								// empty string is refused, so whitespace is sent as typed.
								if (name.equals("")) {
									Utils.showToast(mContext, "不能为空哦~");
								} else {
									Map<String, String> params = new HashMap<>();
									if (type == INPUT_TYPE_HOME) {
										params.put("home_name", name);
									} else {
										params.put("zhuanye", name);
									}
									updateInfo(params);
								}
							}
						}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	// ////////////拍照、选择照片////////////////
	private String imageDir;

	/**
	 * Shared by the request that writes the picture and the result handler that reads it, and
	 * restored in onCreate after recreation.
	 */
	private String filePath;

	private static final int REQUESTCODE_CAMERA = 20003;
	private static final int REQUESTCODE_GALLERY = 20004;

	/**
	 * The crop started by startPhotoZoom returns under this code.
	 */
	private static final int REQUESTCODE_CROP_PICTURE = 20005;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the pending picture path if the system destroys this screen while the camera is
		// open.
		outState.putString("filePath", filePath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so nothing is uploaded.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUESTCODE_CAMERA:
				// crop
				startPhotoZoom(Uri.fromFile(new File(filePath)));
				break;
			case REQUESTCODE_GALLERY:
				// A picker that leaves the output file alone hands the picture back as a uri.
				if (!new File(filePath).exists() && data != null && data.getData() != null) {
					Utils.copyToFile(mContext, data.getData(), filePath);
				}
				// The upload reads filePath; the uri here only feeds alterPhoto's null check.
				alterPhoto(Uri.fromFile(new File(filePath)));
				break;
			case REQUESTCODE_CROP_PICTURE:
				// The cropped picture has replaced the original at filePath, which is what
				// UploadTask sends.
				alterPhoto(Uri.fromFile(new File(filePath)));
				Log.e("YC", "filePath=" + filePath);
				break;
			default:
				break;
			}
		}
	}

	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");

		// com.android.camera.action.CROP这个action是用来裁剪图片用的
		intent.setDataAndType(uri, "image/*");
		// 设置数据uri和类型为图片类型
		intent.putExtra("crop", "true");
		// 显示View为可裁剪的
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 裁剪的宽高的比例为1:1
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 400);
		// 裁剪后输出图片的尺寸大小
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", false);
		// 不需要返回数据

		intent.putExtra("noFaceDetection", true);

		startActivityForResult(intent, REQUESTCODE_CROP_PICTURE);
		// 开始截取
	}

	private void alterPhoto(Uri uri) {
		try {
			if (uri == null) {
				Utils.showToast(mContext, "获取图像失败");
			} else {
				pd.show();
				// The upload runs off the main thread; UploadTask.onPostExecute dismisses pd.
				new UploadTask().execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToast(this, R.string.avatar_upload_failure);
		} catch (OutOfMemoryError e) {
			Utils.showToast(this, R.string.avatar_upload_failure);
		}

	}

	/**
	 * Uploads the file at filePath to an avatar path derived from the uid and returns the
	 * uploader's result, or null when UpYunException is thrown.
	 */
	public class UploadTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String string = null;
			try {
				// Groups avatars by uid, for example uid 1234567 gives
				// "/avatar/12/1234/avatar_1234567.jpg" (1234567/100000 = 12, 1234567/1000 = 1234).
				String Save_path = File.separator + "avatar/"
						+ loginInfo.getUid() / 100000 + "/"
						+ loginInfo.getUid() / 1000 + "/avatar_"
						+ loginInfo.getUid() + ".jpg";
				Log.e("YC", "Save_path=" + Save_path);
				Log.e("YC", "filePath=" + filePath);
				// The policy binds the remote path and the expiry constant; the signature is
				// computed over the policy joined by "&" to a fixed form string.
				String policy = UpYunUtils.makePolicy(Save_path,
						Constant.UPYUN_EXPIRATION, "yuanju");
				String signature = UpYunUtils.signature(policy + "&"
						+ "YOUR_UPYUN_FORM_API_SECRET");
				string = Uploader.upload(policy, signature,
						"yuanju", filePath);
			} catch (UpYunException e) {
				e.printStackTrace();
			}
			return string;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The avatar URL stays the same after an upload, so both caches are cleared to make
			// displayImage fetch the new picture.
			if (result != null) {
				imageLoader.clearMemoryCache();
				imageLoader.clearDiskCache();
				imageLoader.displayImage(Utils.getAvatarUrl(loginInfo.getUid()),
						imagePortrait, DSApplication.options);
				Utils.showToast(mContext, R.string.avatar_upload_success);
			} else {
				Utils.showToast(mContext, R.string.avatar_upload_failure);
			}
			// Runs in both branches so the progress dialog never stays open after an upload.
			pd.dismiss();
		}
	}

	private void goSignature() {
		startActivity(new Intent(mContext, InfoSignatureActivity.class));
	}

	/**
	 * Sends only the fields in params; only success is overridden here, and it redraws the whole
	 * screen.
	 */
	public void updateInfo(Map<String, String> params) {
		HttpRequest.userInfoUpdate(mContext, params,
				new AbstractHttpRequestCallBack<UserInfo>(mContext) {

					@Override
					public void onSuccess(UserInfo userInfo) {
						// The server's returned user replaces both the local copy and the
						// application-wide copy before the redraw.
						loginInfo = userInfo;
						DSApplication.getInstance().setUserInfo(loginInfo);
						updateUi();
					}
				});
	}

	DialogListener ruxueListener;

	// 滑动
	private class TouchListenerImpl implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				int scrollY = view.getScrollY();

				// Converts 135dp to pixels for the current screen; below it the header stays
				// transparent, at or above it the header takes the main colour.
				if (scrollY < DensityUtil.dip2px(mContext, 135)) {
					if (!isTop) {
						headerWrap.setBackgroundColor(getResources().getColor(
								R.color.transparent));
						isTop = true;
					}
				} else {
					if (isTop) {
						headerWrap.setBackgroundColor(getResources().getColor(
								R.color.main));
						isTop = false;
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				break;
			}
			// Returning false leaves the touch event to the ScrollView, so scrolling and
			// pull-to-refresh keep working.
			return false;
		}
	}
}

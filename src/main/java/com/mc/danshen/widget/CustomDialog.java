/*
 * Builds the app's modal dialogs through static factory methods. Each factory inflates a layout
 * into a CustomDialog themed with R.style.CustomDialog, wires its click handlers, sizes and places
 * the window, and returns the dialog without showing it, so the caller must call show(). A choice
 * goes back to the caller through DialogListener.showDialog as a short string code or the entered
 * text, or through TimeSelectListener.showTime. The dialog then usually dismisses itself. The
 * topic and invite dialogs read cached data from CacheHelper after initialising it, and the invite
 * dialog falls back to a network request when its cache is stale.
 */
package com.mc.danshen.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.adapter.HdSimpleOnAdapter;
import com.mc.danshen.adapter.TopicPopAdapter;
import com.mc.danshen.domain.HdEnroll;
import com.mc.danshen.domain.Topic;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.DongtaiPubActivity;
import com.mc.danshen.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Dialog subclass that serves as the product of the static factories below; it adds no behaviour
 * of its own.
 */
public class CustomDialog extends Dialog {

	/**
	 * Holds the context passed to the one-argument constructor.
	 */
	Context dContext;

	public CustomDialog(Context context) {
		super(context);
		dContext = context;
	}

	/**
	 * Applies the given style resource; every factory in this class builds its dialog through this
	 * constructor with R.style.CustomDialog.
	 */
	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Two-option picker: the camera item reports "camera" and the file item reports "file". Each
	 * click handler calls the listener before dismissing, so the listener runs while the dialog is
	 * still on screen.
	 */
	public static CustomDialog createPhotoDialog(Context mContext,
			final DialogListener photoDialogListener) {

		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.CustomDialog);
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_avatar, null);
		dialog.setContentView(view);

		TextView btnCamera = (TextView) view.findViewById(R.id.btn_camera);
		TextView btnFile = (TextView) view.findViewById(R.id.btn_file);
		// 自定按压效果
		btnCamera.setOnTouchListener(Utils.TouchDark);
		btnFile.setOnTouchListener(Utils.TouchDark);

		btnCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photoDialogListener.showDialog("camera");
				dialog.dismiss();
			}
		});
		btnFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photoDialogListener.showDialog("file");
				dialog.dismiss();
			}
		});

		// Centres the window and leaves one dialog_margin on each side, e.g. a 1080px screen with
		// a 40px margin gives 1080 - 80 = 1000px. getDimension returns pixels as a float, so the
		// cast truncates any fraction.
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.getWindow().getAttributes().width = (int) (Utils.SCREENWIDTH - 2 * mContext
				.getResources().getDimension(R.dimen.dialog_margin));

		return dialog;
	}

	/**
	 * Same construction as the photo dialog, but the two items report "chat" and "tel".
	 */
	public static CustomDialog createConsultDialog(Context mContext,
			final DialogListener listener) {

		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.CustomDialog);
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_consult, null);
		dialog.setContentView(view);

		TextView btnChat = (TextView) view.findViewById(R.id.btn_chat);
		TextView btnTel = (TextView) view.findViewById(R.id.btn_tel);
		// 自定按压效果
		btnChat.setOnTouchListener(Utils.TouchDark);
		btnTel.setOnTouchListener(Utils.TouchDark);

		btnChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.showDialog("chat");
				dialog.dismiss();
			}
		});
		btnTel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.showDialog("tel");
				dialog.dismiss();
			}
		});

		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.getWindow().getAttributes().width = (int) (Utils.SCREENWIDTH - 2 * mContext
				.getResources().getDimension(R.dimen.dialog_margin));

		return dialog;
	}

	/**
	 * Three-option variant of the photo dialog; it adds a text item that reports "text" alongside
	 * "camera" and "file".
	 */
	public static CustomDialog createPubPicDialog(Context mContext,
			final DialogListener photoDialogListener) {

		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.CustomDialog);
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_pub_pic, null);
		dialog.setContentView(view);

		TextView btnCamera = (TextView) view.findViewById(R.id.btn_camera);
		TextView btnFile = (TextView) view.findViewById(R.id.btn_file);
		TextView btnText = (TextView) view.findViewById(R.id.btn_text);
		// 自定按压效果
		btnCamera.setOnTouchListener(Utils.TouchDark);
		btnFile.setOnTouchListener(Utils.TouchDark);
		btnText.setOnTouchListener(Utils.TouchDark);

		btnCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photoDialogListener.showDialog("camera");
				dialog.dismiss();
			}
		});
		btnFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photoDialogListener.showDialog("file");
				dialog.dismiss();
			}
		});
		btnText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photoDialogListener.showDialog("text");
				dialog.dismiss();
			}
		});

		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.getWindow().getAttributes().width = (int) (Utils.SCREENWIDTH - 2 * mContext
				.getResources().getDimension(R.dimen.dialog_margin));

		return dialog;
	}

	/**
	 * Two-option dialog whose items report "edit" and "delete" to the listener.
	 */
	public static CustomDialog createEditOrDelDialog(Context mContext,
			final DialogListener listener) {

		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.CustomDialog);
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_edit_del, null);
		dialog.setContentView(view);

		TextView btnEdit = (TextView) view.findViewById(R.id.btn_edit);
		TextView btnDelete = (TextView) view.findViewById(R.id.btn_delete);

		btnEdit.setOnTouchListener(Utils.TouchDark);
		btnDelete.setOnTouchListener(Utils.TouchDark);

		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.showDialog("edit");
				dialog.dismiss();
			}
		});
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.showDialog("delete");
				dialog.dismiss();
			}
		});

		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.getWindow().getAttributes().width = (int) (Utils.SCREENWIDTH - 2 * mContext
				.getResources().getDimension(R.dimen.dialog_margin));

		return dialog;
	}

	/**
	 * Text editor prefilled with con; con must not be null, because its length is read to place
	 * the cursor. OK passes the edited text to the listener, and cancel closes the dialog without
	 * calling it.
	 */
	public static CustomDialog createPubTextDialog(final Context mContext,
			final DialogListener listener, String con) {

		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.CustomDialog);
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_pub_text, null);
		dialog.setContentView(view);

		ImageView btnOk = (ImageView) view.findViewById(R.id.btn_ok);
		ImageView btnCancel = (ImageView) view.findViewById(R.id.btn_cancel);
		final EditText etContent = (EditText) view
				.findViewById(R.id.et_content);
		etContent.setText(con);
		// Puts the cursor after the prefilled text, e.g. con "abc" puts the cursor at index 3, so
		// typing appends.
		etContent.setSelection(con.length());
		btnCancel.setOnTouchListener(Utils.TouchDark);
		btnOk.setOnTouchListener(Utils.TouchDark);

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = etContent.getText().toString();
				// Only an exactly empty string is rejected with a toast, and the dialog stays
				// open; text made only of spaces passes through to the listener.
				if (content.equals("")) {
					Utils.showToast(mContext, R.string.not_empty);
				} else {
					listener.showDialog(content);
					dialog.dismiss();
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		// Subtracts a single dialog_margin rather than two, e.g. 1080 - 40 = 1040px, so this
		// dialog is wider than the two-option ones.
		dialog.getWindow().getAttributes().width = (int) (Utils.SCREENWIDTH - mContext
				.getResources().getDimension(R.dimen.dialog_margin));

		return dialog;
	}

	// 查看大图片的dialog
	public static Dialog createBigImageDialog(Context mContext, String url) {

		// Full-screen viewer for the image at url; tapping the image closes the viewer, and no
		// listener is involved.
		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.CustomDialog);

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_big_image, null);
		dialog.setContentView(view);
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Universal Image Loader must be configured before displayImage, so init runs first with a
		// default configuration; DSApplication.options supplies the display options.
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
		ImageView image = (ImageView) view.findViewById(R.id.image);

		imageLoader.displayImage(url, image, DSApplication.options);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		// Window width and height are set to the stored screen size, so the image area covers the
		// whole display.
		dialog.getWindow().getAttributes().width = Utils.SCREENWIDTH;
		dialog.getWindow().getAttributes().height = Utils.SCREENHEIGHT;

		return dialog;
	}

	// 选择发布动态ms 或者 话题
	public static CustomDialog createPubSelectDialog(Context mContext,
			final DialogListener listener) {

		// Top-anchored chooser. Its two rows report "dongtai" or "topic", and tapping a cached
		// topic opens the publish screen directly for that topic.
		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.CustomDialog);
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_pub_select, null);
		dialog.setContentView(view);

		// CacheHelper must be initialised with a context before getInstance is used a few lines
		// below.
		CacheHelper.init(mContext);

		RelativeLayout dongtaiWrap = (RelativeLayout) view
				.findViewById(R.id.dongtai_wrap);
		RelativeLayout topicWrap = (RelativeLayout) view
				.findViewById(R.id.topic_wrap);
		ExpandableHeightListView listView = (ExpandableHeightListView) view
				.findViewById(R.id.listView);
		// The adapter and the click handler share this same list, so a clicked position always
		// maps to the topic drawn in that row.
		final List<Topic> mList = CacheHelper.getInstance().getTopic();
		TopicPopAdapter adapter = new TopicPopAdapter(mContext, mList);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Passes the chosen topic's tid and title as the "tid" and "topic_name" extras,
				// then dismisses the dialog; the listener is not called for this path.
				Intent intent = new Intent(mContext, DongtaiPubActivity.class);
				intent.putExtra("tid", mList.get(position).getTid());
				intent.putExtra("topic_name", mList.get(position).getTitle());
				mContext.startActivity(intent);
				dialog.dismiss();
			}
		});

		dongtaiWrap.setOnTouchListener(Utils.TouchDark);
		topicWrap.setOnTouchListener(Utils.TouchDark);

		dongtaiWrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.showDialog("dongtai");
				dialog.dismiss();
			}
		});
		topicWrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.showDialog("topic");
				dialog.dismiss();
			}
		});

		// Pinned to the top edge and spanning the full screen width, unlike the centred dialogs.
		dialog.getWindow().getAttributes().gravity = Gravity.TOP;
		dialog.getWindow().getAttributes().width = Utils.SCREENWIDTH;

		return dialog;
	}

	// 我的关注的作者的更多操作- more
	public static Dialog createProfileMoreDialog(Context mContext,
			int relation, final DialogListener listener) {

		// Action menu for another user's profile; relation decides whether the remove-fan row is
		// made visible. Each row sends a fixed numeric code string to the listener.
		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.CustomDialog);

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_profile_more, null);
		dialog.setContentView(view);

		LinearLayout deleteFanWrap = (LinearLayout) view
				.findViewById(R.id.delete_fan_wrap);
		LinearLayout blackWrap = (LinearLayout) view
				.findViewById(R.id.black_wrap);
		LinearLayout reportWrap = (LinearLayout) view
				.findViewById(R.id.report_wrap);
		LinearLayout inviteWrap = (LinearLayout) view
				.findViewById(R.id.invite_wrap);

		// relation 3 and relation 2 both make the remove-fan row visible. For 1 or any other
		// value, its visibility stays as the layout defines it.
		if (relation == 3) {
			// 互相关注- 出现 移除粉丝
			deleteFanWrap.setVisibility(View.VISIBLE);
		} else if (relation == 1) {
			// 我关注他- 隐藏
		} else if (relation == 2) {
			deleteFanWrap.setVisibility(View.VISIBLE);
		}
		deleteFanWrap.setOnTouchListener(Utils.TouchDark);
		blackWrap.setOnTouchListener(Utils.TouchDark);
		reportWrap.setOnTouchListener(Utils.TouchDark);
		inviteWrap.setOnTouchListener(Utils.TouchDark);

		deleteFanWrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The codes are "4" for this row, "2" for the black row, "3" for report and "7"
				// for invite; callers must switch on these exact strings.
				listener.showDialog("4");
				dialog.dismiss();
			}
		});
		blackWrap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.showDialog("2");
				dialog.dismiss();
			}
		});
		reportWrap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.showDialog("3");
				dialog.dismiss();
			}
		});
		inviteWrap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.showDialog("7");
				dialog.dismiss();
			}
		});

		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.getWindow().getAttributes().width = (int) (Utils.SCREENWIDTH - 2 * mContext
				.getResources().getDimension(R.dimen.dialog_margin));

		return dialog;
	}

	// 参加 和 组织 活动的 退出和 举报 activity
	public static Dialog createHuodongMoreDialog(Context mContext, int isJoin,
			final DialogListener listener) {

		// Menu for an activity page. The quit row sends "8" and is made visible only when isJoin
		// is 1; the report row sends "3", the same code as the profile menu's report row.
		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.CustomDialog);

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_huodong_more, null);
		dialog.setContentView(view);

		LinearLayout quitWrap = (LinearLayout) view
				.findViewById(R.id.quit_wrap);
		LinearLayout reportWrap = (LinearLayout) view
				.findViewById(R.id.report_wrap);

		if (isJoin == 1) {
			// 如果已经参加了
			quitWrap.setVisibility(View.VISIBLE);
		}
		quitWrap.setOnTouchListener(Utils.TouchDark);
		reportWrap.setOnTouchListener(Utils.TouchDark);

		quitWrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.showDialog("8");
				dialog.dismiss();
			}
		});
		reportWrap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.showDialog("3");
				dialog.dismiss();
			}
		});

		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.getWindow().getAttributes().width = (int) (Utils.SCREENWIDTH - 2 * mContext
				.getResources().getDimension(R.dimen.dialog_margin));

		return dialog;
	}

	// 发起 邀请 dialog
	public static Dialog createHdInviteDialog(final Context mContext,
			final DialogListener listener) {

		// Lists the user's enrollments whose enrollment time has not yet passed. Choosing one
		// sends its hid as a string, and cancel sends "0".
		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.CustomDialog);

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_hd_invite, null);
		dialog.setContentView(view);
		// Initialised before the CacheHelper reads in the cache-freshness check below.
		CacheHelper.init(mContext);

		ListView listview = (ListView) view.findViewById(R.id.listView);
		final TextView tvNoInvite = (TextView) view
				.findViewById(R.id.tv_no_invite);

		final List<HdEnroll> mList = new ArrayList<HdEnroll>();
		final HdSimpleOnAdapter adapter = new HdSimpleOnAdapter(mContext, mList);
		listview.setAdapter(adapter);
		// 判断一下时间是否超过了一个小时
		if ((int) (System.currentTimeMillis() / 1000)
				- CacheHelper.getInstance().getJoinTime() < 3600) {
			// 小于1个小时
			List<HdEnroll> trans = CacheHelper.getInstance().getEnrollList();
			// Reached only when the cached join time is under 3600 seconds old, e.g. cached 1000s
			// ago. Only entries whose getTime_enroll, in Unix seconds, is still in the future are
			// copied, so an entry ending 10s ago is dropped.
			for (int i = 0; i < trans.size(); i++) {
				// 判断一下活动是否结束,添加未结束的
				if (trans.get(i).getTime_enroll() > (int) (System
						.currentTimeMillis() / 1000)) {
					mList.add(trans.get(i));
				}
			}
			// The empty-state text is shown when filtering leaves nothing, even if the cache
			// itself had entries.
			if (mList.size() == 0) {
				tvNoInvite.setVisibility(View.VISIBLE);
			}
			adapter.notifyDataSetChanged();
		} else {
			//读取网络
			final ProgressBar progressBar = (ProgressBar) view
					.findViewById(R.id.progressBar);
			// Stale cache path: the progress bar stays visible until the request's onSuccess hides
			// it.
			progressBar.setVisibility(View.VISIBLE);

			RequestParams params = new RequestParams();
			String url = "http://api.example/index.php?r=hdEnroll/myListOn";
			HttpRequest.getEnrollList(mContext, params, url,
					new AbstractHttpRequestCallBack<List<HdEnroll>>(mContext) {
						@Override
						public void onSuccess(List<HdEnroll> data) {
							// Unlike the cache path, server results are added without the time
							// filter.
							mList.addAll(data);
							CacheHelper
									.getInstance()
									.setJoinTime(
											(int) (System
													.currentTimeMillis() / 1000));
							// Restamps the cache time and stores the list, so for the next 3600
							// seconds the dialog is built from cache instead of the network.
							CacheHelper.getInstance().setEnrollList(mList);

							progressBar.setVisibility(View.GONE);
							if (mList.size() == 0) {
								tvNoInvite.setVisibility(View.VISIBLE);
							}
							adapter.notifyDataSetChanged();
						}
					});
		}
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Prefixing with "" converts the numeric hid to the string the listener expects.
				listener.showDialog("" + mList.get(position).getHid());
				dialog.dismiss();
			}
		});

		TextView btnCancel = (TextView) view.findViewById(R.id.btn_cancel);
		btnCancel.setOnTouchListener(Utils.TouchDark);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "0" tells the caller the user cancelled, unlike the plain dismiss used by other
				// dialogs.
				listener.showDialog("0");
				dialog.dismiss();
			}
		});

		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.getWindow().getAttributes().width = (int) (Utils.SCREENWIDTH - mContext
				.getResources().getDimension(R.dimen.dialog_margin));

		return dialog;
	}

	// 回复 评论 评论对话框
	public static CustomDialog createCommentDialog(final Context mContext,
			final DialogListener listener, String to_realname) {

		// Reply or comment box. When to_realname is not empty it appears in the hint, so
		// to_realname must not be null.
		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.CustomDialog);
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_comment, null);
		dialog.setContentView(view);

		ImageView btnCancel = (ImageView) view.findViewById(R.id.btn_cancel);
		ImageView btnOk = (ImageView) view.findViewById(R.id.btn_ok);
		final EditText etContent = (EditText) view.findViewById(R.id.et_content);
		// The name goes into the hint, not the text, so it disappears once typing starts and is
		// never part of the submitted content.
		if (!to_realname.equals("")) {
			etContent.setHint("回复" + to_realname + ":");
		}

		btnCancel.setOnTouchListener(Utils.TouchDark);
		btnOk.setOnTouchListener(Utils.TouchDark);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = etContent.getText().toString();
				// An exactly empty comment shows a toast and keeps the dialog open; anything else
				// goes to the listener.
				if (content.equals("")) {
					Utils.showToast(mContext, "评论不能为空的");
				} else {
					listener.showDialog(content);
					dialog.dismiss();
				}
			}
		});

		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.getWindow().getAttributes().width = (int) (Utils.SCREENWIDTH - mContext
				.getResources().getDimension(R.dimen.dialog_margin));

		return dialog;
	}

	/** 选择小时和分钟 **/
	static int selected_day = 0;
	/**
	 * These are static, so they outlive each dialog. Reopening the time picker starts from the
	 * last choices, initially day index 0 at 19:30.
	 */
	static int selected_hour = 19;
	static int selected_min = 30;

	public static Dialog createHdTimeSelectDialog(final Context mContext,
			final int type, final TimeSelectListener listener) {

		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.CustomDialog);
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_hd_time, null);

		dialog.setContentView(view);
		// DAY_OF_WEEK runs from 1 to 7, so mWay - 1 indexes today's entry in array_week and the
		// following indices give the next two days.
		int mWay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		String[] weeks = mContext.getResources().getStringArray(R.array.array_week);

		NumberPicker daypicker = (NumberPicker) view.findViewById(R.id.day_picker);
		// With mWay 7, the labels use weeks[6], weeks[0] and weeks[1]; the % 7 wraps tomorrow and
		// the day after back to the start of the array. Entries for offsets 3 to 7 come from
		// Utils.getPeriodDate.
		final String[] dayLabels = {
				mContext.getResources().getString(R.string.hd_today) + "(" + weeks[(mWay - 1) % 7] + ")", 
				mContext.getResources().getString(R.string.hd_tomorrow) + "(" + weeks[mWay % 7] + ")",
				mContext.getResources().getString(R.string.hd_hou) + "(" + weeks[(mWay + 1) % 7] + ")",
				Utils.getPeriodDate(3), 
				Utils.getPeriodDate(4), 
				Utils.getPeriodDate(5),
				Utils.getPeriodDate(6), 
				Utils.getPeriodDate(7)
		};
		daypicker.setDisplayedValues(dayLabels);
		daypicker.setMinValue(0);
		daypicker.setMaxValue(dayLabels.length - 1);
		// The picker index equals the dayLabels index, 0 to 7, which is why selected_day can later
		// index dayLabels directly.
		daypicker.setValue(selected_day);
		daypicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker pic, int oldVal, int newVal) {
				selected_day = newVal;
			}
		});

		NumberPicker hourpicker = (NumberPicker) view.findViewById(R.id.hour_picker);
		// Hours range from 0 to 23 and minutes from 0 to 59; the change listeners below store each
		// new value in the static fields.
		hourpicker.setMaxValue(23);
		hourpicker.setMinValue(0);
		hourpicker.setValue(selected_hour);
		hourpicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker pic, int oldVal, int newVal) {
				selected_hour = newVal;
			}
		});

		NumberPicker minutePicker = (NumberPicker) view.findViewById(R.id.minute_picker);
		minutePicker.setMaxValue(59);
		minutePicker.setMinValue(0);
		minutePicker.setValue(selected_min);
		minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker pic, int oldVal, int newVal) {
				selected_min = newVal;
			}
		});

		TextView btnOk = (TextView) view.findViewById(R.id.btn_ok);
		btnOk.setOnTouchListener(Utils.TouchDark);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the raw indices plus a readable label, e.g. day 1, 19 and 5 give the label
				// for tomorrow followed by "  19时5分"; minutes are not zero-padded.
				listener.showTime(type, selected_day, selected_hour, selected_min, dayLabels[selected_day] + "  " + selected_hour + "时" + selected_min + "分");
				dialog.dismiss();
			}
		});

		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		// Single-margin width, matching the other input dialogs.
		dialog.getWindow().getAttributes().width = (int) (Utils.SCREENWIDTH - mContext.getResources().getDimension(R.dimen.dialog_margin));

		return dialog;
	}

	public static CustomDialog createHdCommentDialog(final Context mContext,
			final DialogListener listener, String nickname) {

		// Activity comment box with no cancel button. When nickname is not empty, a reply prefix
		// is written into the field as real text; nickname must not be null.
		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.CustomDialog);
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_hd_comment, null);

		dialog.setContentView(view);
		TextView btnOk = (TextView) view.findViewById(R.id.btn_ok);
		btnOk.setOnTouchListener(Utils.TouchDark);

		final EditText etComment = (EditText) view.findViewById(R.id.et_comment);
		// Because this prefix is actual text and not a hint, it counts toward the empty check and
		// is included in what the listener receives.
		if (!nickname.equals("")) {
			etComment.setText("回复 " + nickname + "：");
		}

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String comStr = etComment.getText().toString();
				// Only an exactly empty field is rejected with a toast.
				if (comStr.equals("")) {
					Utils.showToast(mContext, R.string.not_empty);
				} else {
					listener.showDialog(comStr);
					dialog.dismiss();
				}
			}
		});

		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.getWindow().getAttributes().width = (int) (Utils.SCREENWIDTH - 2 * mContext.getResources().getDimension(R.dimen.dialog_margin));

		return dialog;
	}

	/* 入学时间和学历的*/
	public static int ruxue_year = 0;
	/**
	 * Shared static selections for the enrollment-year and education pickers; 0 means not chosen.
	 */
	public static int xueli = 0;

	public static Dialog createRuxueSelectDialog(Context mContext,
			int now_year, final DialogListener listener) {

		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.CustomDialog);

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_ruxue, null);
		dialog.setContentView(view);

		// Index 0 is a placeholder label, and indices 1 to 6 hold now_year down to now_year - 5;
		// e.g. with now_year N, index 3 is N - 2.
		final String[] ruxues = { "入学年份", String.valueOf(now_year),
				String.valueOf(now_year - 1), String.valueOf(now_year - 2),
				String.valueOf(now_year - 3), String.valueOf(now_year - 4),
				String.valueOf(now_year - 5) };
		NumberPicker ruxuepicker = (NumberPicker) view
				.findViewById(R.id.ruxue_picker);
		// Both selections are reset on each creation, so an earlier dialog's choices cannot
		// satisfy the OK check.
		ruxue_year=0;
		xueli=0;
		ruxuepicker.setDisplayedValues(ruxues);
		ruxuepicker.setMinValue(0);
		ruxuepicker.setValue(0);
		ruxuepicker.setMaxValue(ruxues.length - 1);
		ruxuepicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker pic, int oldVal, int newVal) {
				// Scrolling back to the placeholder at index 0 leaves the previously chosen year
				// in place, because only positive indices are stored.
				if(newVal>0){
					ruxue_year =Integer.valueOf(ruxues[newVal]); 
				}
			}
		});

		String[] xuelis = mContext.getResources().getStringArray(
				R.array.array_xueli);
		NumberPicker xuelipicker = (NumberPicker) view
				.findViewById(R.id.xueli_picker);

		xuelipicker.setDisplayedValues(xuelis);
		xuelipicker.setMinValue(0);
		ruxuepicker.setValue(0);
		xuelipicker.setMaxValue(xuelis.length - 1);
		xuelipicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker pic, int oldVal, int newVal) {
				// Stores the picker index itself, not its label; index 0 is treated as unselected,
				// just as for the year.
				if(newVal>0){
					xueli= newVal;
				}
			}
		});
		// 定制按压效果
		TextView btnOk = (TextView) view.findViewById(R.id.btn_ok);
		btnOk.setOnTouchListener(Utils.TouchDark);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both values must be non-zero; otherwise a toast appears and the dialog stays
				// open.
				if(ruxue_year==0||xueli==0){
					Utils.showToast(mContext, R.string.no_select);
				}else{
				// Result format is year;index, e.g. the now_year - 1 entry with education index 3
				// gives that year followed by ";3".
				listener.showDialog(ruxue_year +";"+ xueli);
				dialog.dismiss();
				}
			}
		});
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.getWindow().getAttributes().width = (int) (Utils.SCREENWIDTH - mContext.getResources().getDimension(R.dimen.dialog_margin));

		return dialog;
	}

	public static CustomDialog createPayDialog(Context mContext,
			final DialogListener listener) {

		// Single-option payment dialog; the alipay row calls the listener with an empty string and
		// then dismisses.
		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.CustomDialog);
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_pay, null);
		dialog.setContentView(view);

		RelativeLayout alipayWrap = (RelativeLayout) view.findViewById(R.id.alipay_wrap);
		// 自定按压效果
		alipayWrap.setOnTouchListener(Utils.TouchDark);

		alipayWrap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty string is the only signal, so the caller cannot tell options apart by
				// the value passed.
				listener.showDialog("");
				dialog.dismiss();
			}
		});

		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		dialog.getWindow().getAttributes().width = (int) (Utils.SCREENWIDTH - mContext.getResources().getDimension(R.dimen.dialog_margin));

		return dialog;
	}
}

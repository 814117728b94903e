/*
 * Static helpers shared by the screens. They cover toasts and dialogs, and Gson conversion of
 * server JSON strings into domain objects. They also build relative and absolute time labels from
 * Unix seconds and validate phone and number input. The image URLs are built by integer-dividing
 * ids into directory buckets. The JSON readers take a prototype object only for its class, and
 * treat "", "null" and null alike as "nothing there".
 */
package com.mc.danshen.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mc.danshen.domain.UserInfo;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Static helpers: toasts, JSON to domain objects, time labels and the image URLs.
 */
public class Utils {
	private static final String IMAGE_HOST = "http://image.example";
	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1, because Calendar counts Sunday as 1; Sunday maps to
	 * index 0.
	 */
	private static final String[] WEEKS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

	/**
	 * Set from the display metrics by DSApplication (and again by MainActivity).
	 */
	public static int SCREENWIDTH;
	public static int SCREENHEIGHT;

	/**
	 * Darkens a view while it is pressed. Returns false so the view's click still fires.
	 */
	public static final View.OnTouchListener TouchDark = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setAlpha(0.6f);
				break;
			case MotionEvent.ACTION_UP:
			// Restoring on CANCEL as well as UP keeps a press that is dragged off or taken over by
			// a parent from leaving the view dimmed.
			case MotionEvent.ACTION_CANCEL:
				v.setAlpha(1f);
				break;
			}
			return false;
		}
	};

	public static void showToast(Context c, int resId) {
		Toast.makeText(c, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context c, String msg) {
		Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showDialog(Context c, int resId) {
		new AlertDialog.Builder(c)
				.setMessage(resId)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Gson maps JSON keys to the fields of proto's class. "" or "null" (nothing there) gives null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T readJson2Entity(String json, T proto) {
		if (json == null || json.equals("") || json.equals("null")) {
			return null;
		}
		// proto is used only for getClass, so its own field values never reach the result.
		return (T) new Gson().fromJson(json, proto.getClass());
	}

	/**
	 * A JSON array to a list of proto's class. "" or "null" gives an empty list, never null.
	 */
	public static <T> List<T> readJson2EntityList(String json, T proto) {
		if (json == null || json.equals("") || json.equals("null")) {
			return new ArrayList<T>();
		}
		List<T> list = new Gson().fromJson(json,
				TypeToken.getParameterized(ArrayList.class, proto.getClass()).getType());
		// Gson can give null for blank input; this turns that into an empty list as well.
		return list == null ? new ArrayList<T>() : list;
	}

	/**
	 * Relative label: 刚刚, N分钟前, N小时前, 昨天, then MM-dd.
	 */
	public static String transTime(int unixSeconds) {
		// Multiplying by 1000L makes the product a long, so seconds past the int millisecond range
		// do not overflow.
		long time = unixSeconds * 1000L;
		// A future timestamp gives a negative diff and falls into "刚刚". Example: diff 150 gives
		// "2分钟前", and diff 7200 gives "2小时前".
		long diff = (System.currentTimeMillis() - time) / 1000;
		if (diff < 60) {
			return "刚刚";
		}
		if (diff < 3600) {
			return (diff / 60) + "分钟前";
		}
		if (diff < 24 * 3600) {
			return (diff / 3600) + "小时前";
		}
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		// Past 24 hours the label is based on the calendar day, not elapsed time. Something 30
		// hours old that fell on yesterday's date reads 昨天, otherwise it reads month-day with no
		// year.
		if (then.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
			return "昨天";
		}
		return new SimpleDateFormat("MM-dd").format(new Date(time));
	}

	public static String transTimeNormal(int unixSeconds) {
		// Uses the device's default time zone, so the same timestamp can show differently on
		// different devices.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(unixSeconds * 1000L));
	}

	/**
	 * Age in whole years from the birth date, e.g. "22岁".
	 */
	public static String transBirthToAge(UserInfo u) {
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - u.getBirth_year();
		// Calendar.MONTH is zero-based, hence +1 to compare with the stored birth month.
		int month = now.get(Calendar.MONTH) + 1;
		// One year is taken off when this year's birthday has not come yet. A birth month later
		// than the current month, or the same month with a later day, gives one year less than the
		// plain year difference.
		if (month < u.getBirth_month()
				|| (month == u.getBirth_month() && now.get(Calendar.DAY_OF_MONTH) < u.getBirth_day())) {
			age--;
		}
		return age + "岁";
	}

	/**
	 * Label for the day daysFromToday after today, e.g. "6月12日(周四)".
	 */
	public static String getPeriodDate(int daysFromToday) {
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls over month and year ends, so an offset past the end of a month gives
		// the next month's date.
		c.add(Calendar.DAY_OF_YEAR, daysFromToday);
		return (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日("
				+ WEEKS[c.get(Calendar.DAY_OF_WEEK) - 1] + ")";
	}

	/**
	 * The same path the avatar upload saves to.
	 */
	public static String getAvatarUrl(int uid) {
		// Integer division buckets the path. Example: uid 1234567 gives
		// /avatar/12/1234/avatar_1234567.jpg.
		return IMAGE_HOST + "/avatar/" + uid / 100000 + "/" + uid / 1000 + "/avatar_" + uid + ".jpg";
	}

	/**
	 * size 1 is the full picture, 2 the thumbnail.
	 */
	public static String getPhotoUri(String imgName, int uid, int size) {
		String url = IMAGE_HOST + "/photo/" + uid / 100000 + "/" + uid / 1000 + "/" + uid + "/" + imgName;
		// Any size other than 2 returns the full picture.
		return size == 2 ? url + "!thumb" : url;
	}

	/**
	 * index is 1-based.
	 */
	public static String getFeedUrl(int fid, int index) {
		// Example: fid 12345 with index 2 gives /feed/12/12345_2.jpg.
		return IMAGE_HOST + "/feed/" + fid / 1000 + "/" + fid + "_" + index + ".jpg";
	}

	public static String getFeedThumbUrl(int fid, int index) {
		return getFeedUrl(fid, index) + "!thumb";
	}

	public static String getHuodongUrl(int hid) {
		return IMAGE_HOST + "/huodong/" + hid + "/banner.jpg";
	}

	public static String getHuodongThumbUrl(int hid) {
		return getHuodongUrl(hid) + "!thumb";
	}

	public static String getHdPicUrl(int hid, String imgName) {
		return IMAGE_HOST + "/huodong/" + hid + "/" + imgName;
	}

	public static String getPageUrl(int areaId, String imgName) {
		return IMAGE_HOST + "/page/" + areaId + "/" + imgName;
	}

	public static String getAdvertUrl(int areaId, String bannerImg) {
		return IMAGE_HOST + "/advert/" + areaId + "/" + bannerImg;
	}

	/**
	 * The text of a text message, else a short label for the message type.
	 */
	public static String getMessageDigest(EMMessage message, Context context) {
		switch (message.getType()) {
		case TXT:
			// Only the TXT case casts the body, so other message types never need a
			// TextMessageBody.
			return ((TextMessageBody) message.getBody()).getMessage();
		case IMAGE:
			return "[图片]";
		case VOICE:
			return "[语音]";
		case LOCATION:
			return "[位置]";
		case VIDEO:
			return "[视频]";
		case FILE:
			return "[文件]";
		// Types not listed give an empty digest rather than a label.
		default:
			return "";
		}
	}

	/**
	 * Copies what a picker handed back as a uri to the file at path.
	 */
	public static void copyToFile(Context c, Uri uri, String path) {
		try {
			InputStream in = c.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(path);
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Digits only, a positive whole number (no sign, no leading zero).
	 */
	public static boolean isInteger(String s) {
		// matches tests the whole string: "12" passes, while "0", "007", "-5" and "" fail.
		return s != null && s.matches("[1-9]\\d*");
	}

	/**
	 * A Chinese mobile number: 11 digits starting with 13-19.
	 */
	public static boolean isMobileNO(String s) {
		// Example: "13712345678" passes; "12712345678" fails, and so does a 12-digit number.
		return s != null && s.matches("1[3-9]\\d{9}");
	}
}

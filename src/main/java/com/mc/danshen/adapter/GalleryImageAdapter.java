/*
 * Shows a user's photos as thumbnails and opens a full gallery on tap, but only once the logged-in
 * user has at least three photos of their own. The constructor joins every photo name into one
 * semicolon-separated string and prepares a prompt dialog. getView loads each thumbnail and
 * attaches a click handler that either shows that prompt or starts the gallery with the joined
 * names, the owner's id and the tapped position.
 */
package com.mc.danshen.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.Photo;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.ui.sub.InfoPhotoActivity;
import com.mc.danshen.ui.sub.PhotoGalleryActivity;
import com.mc.danshen.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

// 继承自BaseAdapter
public class GalleryImageAdapter extends BaseAdapter {

	 ImageLoader imageLoader = ImageLoader.getInstance();
	
	private Context mContext;
	private List<Photo> mData;
	private LayoutInflater inflater;
	/**
	 * Built once in the constructor from mData; for example, names a.jpg and b.jpg become
	 * "a.jpg;b.jpg". Items added to the list later are not included.
	 */
	String photoStr = "";
	UserInfo loginInfo;
	int p_uid; 
	AlertDialog.Builder Imagedialog;

	@SuppressLint("NewApi")
	public GalleryImageAdapter(Context context,List<Photo>list,int user_id) {
		this.mContext = context;
		this.mData = list;
		inflater = LayoutInflater.from(context);
		loginInfo = DSApplication.getInstance().getUserInfo();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		p_uid = user_id;
		for(int i=0;i < mData.size();i++){
			photoStr = photoStr + mData.get(i).getImg_name() + ";" ;
		}
		// drop the trailing separator
		if (photoStr.length() > 0) {
			photoStr = photoStr.substring(0, photoStr.length()-1);
		}
		
		// The prompt's confirm button opens InfoPhotoActivity with source 1 so the user can upload
		// photos; the dialog is only built here and is shown from the click handler.
		Imagedialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle("你还没有传形象照哦").setMessage("上传三张自己的形象照，就可以浏览所有人的生活照").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            		Intent t = new Intent (mContext, InfoPhotoActivity.class);
            		t.putExtra("source", 1);
            		mContext.startActivity(t);
            }
        });
		
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 每一项返回的View
		View v = inflater.inflate(R.layout.img_item_photo, null);
		ImageView image = (ImageView) v.findViewById(R.id.item);
		imageLoader.displayImage(Utils.getPhotoUri(mData.get(position).getImg_name(),p_uid, 2), image, DSApplication.options);
		image.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// With 0, 1 or 2 photos the prompt appears instead of the gallery.
				if(loginInfo.getPhoto_num() < 3){
					Imagedialog.show();
				}else{
					Intent t = new Intent (mContext, PhotoGalleryActivity.class);
					t.putExtra("photoStr", photoStr);
					t.putExtra("p_uid", p_uid);
					t.putExtra("position", position);
					mContext.startActivity(t);
				}
			}	
		});
		return v;
	}

}

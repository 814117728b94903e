/*
 * Fills a photo grid from Photo entries in which the last position acts as an add-photo tile: it
 * shows a fixed icon, and tapping it calls AddPhotoListener.clickAddPhoto. Every other tile loads
 * its image through the shared ImageLoader from Utils.getPhotoUri. Tapping one of those tiles
 * opens PhotoGalleryActivity with the image names joined by getPhotoStr, the owner's uid and the
 * tapped position.
 */
package com.mc.danshen.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.Photo;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.ui.sub.PhotoGalleryActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.AddPhotoListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class MyPhotoAdapter extends BaseAdapter{
	ImageLoader imageLoader = ImageLoader.getInstance();
	private List<Photo> mData;
	UserInfo loginInfo;
	private LayoutInflater inflater;
	private Context mContext;
	AlertDialog.Builder Imagedialog;
	AddPhotoListener addPhotoListener;
	int uid;
	@SuppressLint("NewApi")
	public MyPhotoAdapter(Context context,List<Photo> list,AddPhotoListener PhotoListener,int user_id) {
		this.mContext=context;
		this.mData=list;
		inflater = LayoutInflater.from(context);  
		addPhotoListener=PhotoListener;
		// Sets up the shared ImageLoader singleton with a default configuration for this context.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		uid=user_id;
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
		// A fresh view is inflated on every call, so convertView is not reused and no holder is
		// kept.
		View v=inflater.inflate(R.layout.item_photo_big, null);
		ImageView image=(ImageView)v.findViewById(R.id.item);
		if(position+1==mData.size()){
			image.setBackgroundResource(R.drawable.icon_add_photo);
		}else{
			imageLoader.displayImage(Utils.getPhotoUri(mData.get(position).getImg_name(),uid,2), image, DSApplication.options);
		}
		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(position+1==mData.size()){
					addPhotoListener.clickAddPhoto();
				}else{
					Intent t=new Intent(mContext,PhotoGalleryActivity.class);
					t.putExtra("photoStr", getPhotoStr());
					t.putExtra("p_uid", uid);
					t.putExtra("position", position);
					mContext.startActivity(t);
				}
		}});
		return v;
	}
	
	/**
	 * Appends each non-null image name followed by ';' and then drops the final character, so
	 * names "a.jpg" and "b.jpg" give "a.jpg;b.jpg". An empty list returns an empty string.
	 */
	private String getPhotoStr(){
		String photoStr="";
		if(mData.size()>0){
			for(int i=0;i<mData.size();i++){
				if(mData.get(i).getImg_name()!=null)
				photoStr+=mData.get(i).getImg_name()+";";
			}
			photoStr=photoStr.substring(0, photoStr.length()-1);
		}
		return photoStr;
	}
}

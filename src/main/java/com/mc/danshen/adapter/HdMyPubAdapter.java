/*
 * Lists the activities the user has published and shows controls that depend on each activity's
 * status. Status 0 offers edit, preview and delete; status 1 offers only a cancel button; any
 * other status shows a non-clickable cancelled label. Edit and preview start their screens
 * directly with the activity id. Delete and cancel first ask for confirmation, then hand the row
 * position, as a string, to the DialogListener supplied for that action. Rows are reused through a
 * ViewHolder stored in the view's tag.
 */
package com.mc.danshen.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.Huodong;
import com.mc.danshen.ui.PublishActivity;
import com.mc.danshen.ui.sub.PublishPreviewActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.DialogListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class HdMyPubAdapter extends BaseAdapter {
	List<Huodong> mData;
	LayoutInflater mInflater;
	Context mContext;
	/**
	 * Shared field that points at the holder of the row being bound in the current getView call.
	 */
	ViewHolder holder;
	ImageLoader imageLoader = ImageLoader.getInstance();

	static class ViewHolder {
		TextView title;
		TextView btnEdit;
		TextView btnPreview;
		TextView btnDel;
		TextView btnPause;
		ImageView hdBanner;
	}
	
	/**
	 * Supplied by the caller; the adapter only passes the position and leaves the actual delete or
	 * cancel work to these listeners.
	 */
	DialogListener delListener, pauseListener;
	public HdMyPubAdapter(Context context, List<Huodong> mList, DialogListener del, DialogListener pause) {
		mInflater = LayoutInflater.from(context);
		mData = mList;
		mContext = context;
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		delListener = del;
		pauseListener = pause;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {

			rowView = mInflater.inflate(R.layout.item_hd_pub, null);

			holder = new ViewHolder();
			holder.title = (TextView) rowView.findViewById(R.id.hd_title);
			holder.btnEdit = (TextView) rowView.findViewById(R.id.btn_edit);
			holder.btnPreview = (TextView) rowView.findViewById(R.id.btn_preview);
			holder.btnDel = (TextView) rowView.findViewById(R.id.btn_del);
			holder.hdBanner = (ImageView) rowView.findViewById(R.id.hd_banner);
			holder.btnPause = (TextView) rowView.findViewById(R.id.btn_pause);

			rowView.setTag(holder);
		}else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		final Huodong hd = mData.get(position);
		holder.title.setText(hd.getTitle());
		
		// Every branch sets the visibility of all four buttons, because a recycled row may come
		// from an activity in another status.
		if(hd.getStatus() == 1){
			holder.btnEdit.setVisibility(View.GONE);
			holder.btnPreview.setVisibility(View.GONE);
			holder.btnDel.setVisibility(View.GONE);
			holder.btnPause.setVisibility(View.VISIBLE);
			holder.btnPause.setText("取消活动");
			
			holder.btnPause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
					builder.setMessage("操作不能恢复，取消后，通知参与者退出活动，此时退出活动可退回全部费用");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	// The position is sent as text, so confirming on the third row passes
		                	// "2".
		                	pauseListener.showDialog(position + "");
		                }
		            });       
					// The negative button does nothing beyond closing the dialog, which
					// AlertDialog does on any button press.
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		     			@Override
		     			public void onClick(DialogInterface dialog,int whichButton) {
		     				
		     			}
		     		});
					builder.show();
					
				}});
		}else if(hd.getStatus() == 0){
			holder.btnEdit.setVisibility(View.VISIBLE);
			holder.btnPreview.setVisibility(View.VISIBLE);
			holder.btnDel.setVisibility(View.VISIBLE);
			holder.btnPause.setVisibility(View.GONE);
			
			// Listeners capture the final hd of this bind, so after recycling, a row opens the
			// activity it currently shows.
			holder.btnPreview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mContext.startActivity(new Intent(mContext, PublishPreviewActivity.class)
							.putExtra("hid", hd.getHid()));
				}
			});
			
			holder.btnEdit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mContext.startActivity(new Intent(mContext, PublishActivity.class)
							.putExtra("hid", hd.getHid()));
				}
			});
			
			holder.btnDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
					builder.setMessage("删除此活动？");
					builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	delListener.showDialog(position + "");
		                }
		            });
		            
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		     			@Override
		     			public void onClick(DialogInterface dialog,int whichButton) {
		     				
		     			}
		     		});
					builder.show();
					
				}});
		}else{
			holder.btnEdit.setVisibility(View.GONE);
			holder.btnPreview.setVisibility(View.GONE);
			holder.btnDel.setVisibility(View.GONE);
			holder.btnPause.setVisibility(View.VISIBLE);
			holder.btnPause.setClickable(false);
			// Status 1 labels the button 取消活动 (cancel activity) as an action, while this branch
			// shows 活动取消 (activity cancelled) as a non-clickable state.
			holder.btnPause.setText("活动取消");
		}
		
		
		// The banner loads after the branch for every status, so all rows show their image.
		imageLoader.displayImage(
				Utils.getHuodongUrl(mData.get(position).getHid()),
				holder.hdBanner, DSApplication.options);
		
		return rowView;
	}

}

/*
 * Binds feed entries to list rows in one of two layouts. Types 1 and 2 show an event card with a
 * title, a banner and a tap into HdDetailActivity. Other types show a post with an optional topic
 * link, banner image, photo grid, like and comment counts, and taps into FeedDetailActivity. The
 * like control posts a request through HttpRequest and, on return code 1000, updates both the Feed
 * object and the row in place. When isMine is true, a delete button reports the row position to
 * the DialogListener and the like and comment counts are shown; otherwise both counts are hidden.
 */
package com.mc.danshen.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.Feed;
import com.mc.danshen.domain.SimpleReturn;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.FeedDetailActivity;
import com.mc.danshen.ui.HdDetailActivity;
import com.mc.danshen.ui.ProfileActivity;
import com.mc.danshen.ui.sub.FdPhotoGalleryActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CircularImageView;
import com.mc.danshen.widget.CustomDialog;
import com.mc.danshen.widget.DialogListener;
import com.mc.danshen.widget.ExpandGridView;
import com.mc.danshen.widget.FeedURLSpan;
import com.mc.danshen.widget.TextViewTouch;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class FeedAdapter extends BaseAdapter {
    List<Feed> mData;
    LayoutInflater mInflater;
    Context mContext;
    ViewHolder holder; 
    UserInfo loginInfo;
    /**
     * Decides whether the delete button and the like and comment counts are shown on post rows.
     */
    boolean isMine;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Receives the position of the row whose delete button was tapped, passed as a decimal string.
     */
    DialogListener dListener;
    @Override
    public int getCount() {
        return mData.size();
    }

    public FeedAdapter(Context context, List<Feed> mList, DialogListener dListener, boolean ismine) {
    	mInflater = LayoutInflater.from(context);
        mData = mList;
        mContext = context;
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        loginInfo = DSApplication.getInstance().getUserInfo();
        this.dListener = dListener;
        isMine = ismine;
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
            rowView = mInflater.inflate(R.layout.item_feed, null);
            ViewHolder holder = new ViewHolder();
            holder.tvName = (TextView) rowView.findViewById(R.id.tv_name);
            holder.tvContent = (TextView) rowView.findViewById(R.id.tv_content);
            holder.avatar = (CircularImageView) rowView.findViewById(R.id.avatar);
            holder.tvTime = (TextView) rowView.findViewById(R.id.tv_time);
            holder.tvLikeNum = (TextView) rowView.findViewById(R.id.like_num);
            holder.tvCommentNum = (TextView) rowView.findViewById(R.id.comment_num);
            holder.btnDelete = (TextView) rowView.findViewById(R.id.btn_delete);
            holder.tvHdTitle = (TextView) rowView.findViewById(R.id.tv_hd_title);
            holder.likeWrap = (LinearLayout) rowView.findViewById(R.id.like_wrap);
            holder.commentWrap = (LinearLayout) rowView.findViewById(R.id.comment_wrap);
            holder.picGridView = (ExpandGridView) rowView.findViewById(R.id.pic_gridview);
            holder.imgLike = (ImageView) rowView.findViewById(R.id.img_like);
            holder.hdBanner = (ImageView) rowView.findViewById(R.id.hd_banner);
            holder.ivBanner = (ImageView) rowView.findViewById(R.id.iv_banner);
            holder.listWrap = (LinearLayout) rowView.findViewById(R.id.list_wrap);
            holder.conWrap = (LinearLayout) rowView.findViewById(R.id.con_wrap);
            holder.hdConWrap = (RelativeLayout) rowView.findViewById(R.id.hd_con_wrap);
            holder.feedConWrap = (RelativeLayout) rowView.findViewById(R.id.feed_con_wrap);
            rowView.setTag(holder);
    	}
    	ViewHolder holder = (ViewHolder) rowView.getTag();
    	// Declared final so every listener created below captures this row's feed rather than a
    	// later one bound to the same recycled view.
    	final Feed dong = mData.get(position);
        holder.tvName.setText(dong.getNickname());
        holder.tvTime.setText(Utils.transTime(dong.getFeed_time()));
		imageLoader.displayImage(Utils.getAvatarUrl(mData.get(position).getUid()),
					holder.avatar, DSApplication.options); 
		// Types 1 and 2 are event entries, everything else is a regular feed post
		if(dong.getType()==1||dong.getType()==2){
			// Views are recycled across both layouts, so each branch sets the visibility of the
			// containers it relies on.
			holder.hdConWrap.setVisibility(View.VISIBLE);
			holder.feedConWrap.setVisibility(View.GONE);
			holder.picGridView.setVisibility(View.GONE);
			holder.ivBanner.setVisibility(View.GONE);
			// Event rows put the relative time in front of the content in a single text view.
			holder.tvContent.setText(Utils.transTime(dong.getFeed_time())+" "+dong.getContent());
			holder.tvHdTitle.setText(dong.getHd_title());
			imageLoader.displayImage(Utils.getHuodongThumbUrl(mData.get(position).getHid()),
						holder.hdBanner, DSApplication.options); 
			holder.hdConWrap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mContext.startActivity(new Intent(mContext, HdDetailActivity.class).putExtra(
							   "hid", dong.getHid()));
				}
			});
		}else{
	        // A positive tid marks a topic post. The topic is prepended as "#name#" and linked
	        // with href "tid;name", e.g. tid 12 and name "run" give href "12;run", which
	        // FeedURLSpan receives when the spans are rebuilt.
	        if(dong.getTid()>0){
	        	String html ="<a href='"+dong.getTid()+";"+TextUtils.htmlEncode(dong.getTopic_name())+"'>#"+TextUtils.htmlEncode(dong.getTopic_name())+"#</a> "+TextUtils.htmlEncode(dong.getContent());
	        	holder.tvContent.setText(Html.fromHtml(html));
	    		holder.tvContent.setMovementMethod(TextViewTouch.LocalLinkMovementMethod.getInstance());
	    		CharSequence text = holder.tvContent.getText();
	    		if (text instanceof Spannable) {
	    			int end = text.length();
	    			Spannable sp = (Spannable) holder.tvContent.getText();
	    			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
	    			// Replace the default link spans with ones that open the topic
	    			SpannableStringBuilder style = new SpannableStringBuilder(text);
	    			// Removes the copied URLSpans; their offsets are still read from sp so each
	    			// FeedURLSpan covers the same range.
	    			style.clearSpans();
	    			for (URLSpan url : urls) {
	    				FeedURLSpan myURLSpan = new FeedURLSpan(url.getURL(), mContext);
	    				style.setSpan(myURLSpan, sp.getSpanStart(url),
	    						sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
	    			}
	    			holder.tvContent.setText(style);
	    		} 
	        } else {
	        	// Plain content with no spans, so a recycled row does not keep the previous topic
	        	// link text.
	        	holder.tvContent.setText(dong.getContent());
	        }
	        holder.hdConWrap.setVisibility(View.GONE);
	        holder.feedConWrap.setVisibility(View.VISIBLE);
	       
	        // The counts are concatenated to strings because setText with an int would look the
	        // number up as a string resource id.
	        holder.tvLikeNum.setText(dong.getLike_num()+"");
	        holder.tvCommentNum.setText(dong.getComment_num()+"");
	        // Type 3 loads getPhotoUri with last argument 2 into the banner and opens the URI with
	        // argument 1 in a big-image dialog. Type 4 shows the poster's avatar the same way.
	        // Other types hide the banner.
	        if(dong.getType()==3){
	        	holder.ivBanner.setVisibility(View.VISIBLE);
	        	imageLoader.displayImage(Utils.getPhotoUri(dong.getImg_name(), dong.getUid(), 2),
						holder.ivBanner, DSApplication.options);
	        	holder.ivBanner.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
	        			CustomDialog.createBigImageDialog(mContext, Utils.getPhotoUri(dong.getImg_name(), dong.getUid(), 1)).show();
					}
				});
	        }else if(dong.getType()==4){
	        	holder.ivBanner.setVisibility(View.VISIBLE);
	        	imageLoader.displayImage(Utils.getAvatarUrl(mData.get(position).getUid()),
	        			holder.ivBanner, DSApplication.options);
	        	holder.ivBanner.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
	        			// Reads mData at click time through the captured row position, so it uses
	        			// whatever feed is at that position when tapped.
	        			CustomDialog.createBigImageDialog(mContext, Utils.getAvatarUrl(mData.get(position).getUid())).show();
					}
				});
	        }else {
	        	holder.ivBanner.setVisibility(View.GONE);
	        }
	        if(dong.getPic_num()>0){
	        	holder.picGridView.setVisibility(View.VISIBLE);
	        	// A new FeedPhotoAdapter is built on every bind from this feed's id and picture
	        	// count.
	        	FeedPhotoAdapter photoAdapter = new FeedPhotoAdapter(mContext, dong.getFid(), dong.getPic_num());
		        holder.picGridView.setAdapter(photoAdapter);
	        } else {
	        	holder.picGridView.setVisibility(View.GONE);
	        }
	        holder.picGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	@Override
	            public void onItemClick(AdapterView<?> parentView, View clickedView, int position,
	                    long id) {
					Intent i = new Intent(mContext,FdPhotoGalleryActivity.class);
					i.putExtra("position", position);
					i.putExtra("fid", dong.getFid());
					i.putExtra("pic_num", dong.getPic_num());
					mContext.startActivity(i);
	            }
	        });
	        // is_like 0 shows the plain icon; any other value shows the selected one.
	        if(dong.getIs_like()==0){
	        	holder.imgLike.setImageResource(R.drawable.icon_like);
	        } else {
	        	holder.imgLike.setImageResource(R.drawable.icon_like_select);
	        }
	        	holder.listWrap.setVisibility(View.GONE);
	        
	        holder.commentWrap.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		mContext.startActivity(new Intent(mContext, FeedDetailActivity.class).putExtra("feed", dong).putExtra("is_comment", true));
	        	}
	        });
	    	// A fresh listener per bind carries this row's count view, icon and feed, so a server
	    	// reply updates the objects that belong to this row.
	    	holder.likeWrap.setOnClickListener(new LikeClickListener(holder.tvLikeNum, holder.imgLike, dong));
	    	if(isMine){
	    		holder.btnDelete.setVisibility(View.VISIBLE);
	    		holder.btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position is sent as a string, and the dialog listener decides what
						// to do with it.
						dListener.showDialog(String.valueOf(position));
					}
				});
	    	} else {
	    		holder.btnDelete.setVisibility(View.GONE);
	    	}
	    	holder.conWrap.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			mContext.startActivity(new Intent(mContext, FeedDetailActivity.class).putExtra("feed", dong));
	    		}
	    	});
		}
        // Set after both branches, so the avatar opens the profile in event rows and post rows
        // alike.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext, ProfileActivity.class).putExtra("p_uid", dong.getUid()));
			}
		});
        // Applied after both branches, so when isMine is false the counts are hidden on every row,
        // including post rows.
        if(isMine){
        	holder.tvLikeNum.setVisibility(View.VISIBLE);
        	holder.tvCommentNum.setVisibility(View.VISIBLE);
        } else {
        	holder.tvLikeNum.setVisibility(View.GONE);
        	holder.tvCommentNum.setVisibility(View.GONE);
        }
        return rowView;
    }
    
  	/**
  	 * Handles a like tap. If the feed is already liked it only shows a toast; otherwise it posts
  	 * the feed's fid. On return code 1000 it marks the Feed liked, raises its count by one and
  	 * updates the icon and count in the row; any other code shows return_info. Because the Feed
  	 * itself changes, a later rebind of the row shows the new state too.
  	 */
  	private class LikeClickListener implements View.OnClickListener{
  		private TextView tvLike;
  		private ImageView ivLike;
  		private Feed dong;
  		public LikeClickListener(TextView tv, ImageView ivLike, final Feed dongtai) {
  			this.ivLike = ivLike;
  			this.tvLike = tv;
  			this.dong = dongtai;
  		}

  		@Override
  		public void onClick(View v) {
  			if(dong.getIs_like()==1){
  				Utils.showToast(mContext, "已经赞过了~");
  			}else{
  				RequestParams params = new RequestParams();
  				params.put("fid", String.valueOf(dong.getFid()));
  				HttpRequest.simpleAction(mContext, params, "http://server.example/index.php?r=feed/like", new AbstractHttpRequestCallBack<SimpleReturn>(mContext) {

  					@Override
  					public void onSuccess(SimpleReturn obj) {
  						if(obj.getReturn_code() == 1000) {
  							ivLike.setImageResource(R.drawable.icon_like_select);
  							dong.setLike_num(dong.getLike_num()+1);
  							dong.setIs_like(1);
  							tvLike.setText(dong.getLike_num() + "");
  						} else {
  							Utils.showToast(mContext, obj.getReturn_info());
  						}
  					}
  				});
  			}
  		}
  	}

	/**
	 * Holds every child view, looked up once when the row is inflated and reused on each later
	 * bind of that view.
	 */
	static class ViewHolder {
		TextView tvName;
        TextView tvContent;
        TextView tvTime;
        TextView tvLikeNum;
        TextView tvCommentNum;
        TextView btnDelete;
        CircularImageView avatar;
        ExpandGridView picGridView;
        TextView tvHdTitle;
        ImageView hdBanner;
        ImageView ivBanner;
        LinearLayout listWrap;
        RelativeLayout hdConWrap;
        RelativeLayout feedConWrap;
        ImageView imgLike;
        LinearLayout likeWrap;
        LinearLayout commentWrap;
        LinearLayout conWrap;
    }
}

/*
 * Renders the comment thread of one feed entry, one row per comment. Each row shows the
 * commenter's avatar, nickname and relative time, plus the comment text, which is prefixed with a
 * link to the replied-to user when the comment is a reply. The text is built as HTML and parsed
 * into spans, and each URLSpan is swapped for a MyURLSpan carrying the same href, a user id,
 * together with this context. The list starts empty and is replaced whole by setCommentList. Taps
 * on the avatar or the name open ProfileActivity with the commenter's uid.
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
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.FeedComment;
import com.mc.danshen.ui.ProfileActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CircularImageView;
import com.mc.danshen.widget.MyURLSpan;
import com.mc.danshen.widget.TextViewTouch;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class CommentDetailAdapter extends BaseAdapter {
    /**
     * Starts as an empty list so getCount returns 0 until setCommentList supplies data; after
     * that, the reference passed in is stored as it is.
     */
    List<FeedComment> mData = new ArrayList<FeedComment>();
    LayoutInflater mInflater;
    Context mContext;
    ViewHolder holder; 
    ImageLoader imageLoader = ImageLoader.getInstance();
    @Override
    public int getCount() {
        return mData.size();
    }

    public CommentDetailAdapter(Context context) {
    	mInflater = LayoutInflater.from(context);
        mContext = context;
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }
    
    public void setCommentList(List<FeedComment> mList) {
        this.mData = mList;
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
    public View getView(int position, View convertView, ViewGroup parent) {
    	View rowView = convertView;
    	if (rowView == null) {
            rowView = mInflater.inflate(R.layout.item_comment_detail, null);
            ViewHolder holder = new ViewHolder();
            holder.tvName = (TextViewTouch) rowView.findViewById(R.id.tv_name);
            holder.tvRealname = (TextView) rowView.findViewById(R.id.tv_realname);
            holder.tvTime = (TextView) rowView.findViewById(R.id.tv_time);
            holder.avatar = (CircularImageView) rowView.findViewById(R.id.avatar);
            rowView.setTag(holder);
    	}
    	// Reads the holder from the tag for both fresh and recycled rows; the holder created
    	// inside the if block is out of scope here.
    	ViewHolder holder = (ViewHolder) rowView.getTag();
    	final FeedComment comment = mData.get(position);
    	String html;
    	// An empty to_nickname selects plain escaped content. Otherwise the content is preceded by
    	// '回复' and a link whose href is to_uid, e.g. to_uid 42, to_nickname "a&b" and content "hi"
    	// give "<a href='42'>a&amp;b:</a> hi". htmlEncode keeps user text from being parsed as
    	// markup.
    	if(comment.getTo_nickname().equals("")){
    		html = TextUtils.htmlEncode(comment.getContent());
    	} else {
    		html = "</a> 回复<a href='"+comment.getTo_uid()+"'>"+TextUtils.htmlEncode(comment.getTo_nickname())+":</a> "+TextUtils.htmlEncode(comment.getContent());
    	}
    	
    	holder.tvName.setText(Html.fromHtml(html));
		// The link movement method routes taps on the link spans to their click handlers.
		holder.tvName.setMovementMethod(TextViewTouch.LocalLinkMovementMethod.getInstance());
		CharSequence text = holder.tvName.getText();
		// Only spannable text can carry link spans, so the rewrite below runs only in that case
		// and otherwise the text is left as set.
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) holder.tvName.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			// Replace the default link spans with ones that open the linked user
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			// clearSpans strips the copied URLSpans from the builder; their start and end offsets
			// are still read from the untouched sp in the loop.
			style.clearSpans();
			for (URLSpan url : urls) {
				MyURLSpan myURLSpan = new MyURLSpan(url.getURL(), mContext);
				// Each replacement span covers exactly the range of the URLSpan it replaces, so
				// the tappable text stays the same.
				style.setSpan(myURLSpan, sp.getSpanStart(url),
						sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			holder.tvName.setText(style);
		} 
		imageLoader.displayImage(Utils.getAvatarUrl(comment.getUid()),
					holder.avatar, DSApplication.options); 
    	holder.tvRealname.setText(comment.getNickname());
    	holder.tvTime.setText(Utils.transTime(comment.getCreated_time()));
        // Both listeners capture this position's final comment, so a recycled row opens the
        // profile of the comment it currently shows.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext, ProfileActivity.class).putExtra("p_uid", comment.getUid()));
			}
		});
        holder.tvRealname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext, ProfileActivity.class).putExtra("p_uid", comment.getUid()));
			}
		});
        return rowView;
    }

	static class ViewHolder {
		TextView tvRealname;
        TextView tvTime;
        TextViewTouch tvName;
        CircularImageView avatar;
    }
}

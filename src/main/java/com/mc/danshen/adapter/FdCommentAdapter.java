/*
 * Shows the short comment preview under a feed item, one comment per row, rendered as HTML with
 * the commenter's nickname as a link. When a comment answers someone other than the author id
 * given to the constructor, a '回复' link to that user follows the commenter's link. As in the
 * detail list, the parsed URLSpans are replaced with MyURLSpan objects whose URL is the linked
 * uid. When more than five comments are listed, the last row hides its text and shows the tv_more
 * view.
 */
package com.mc.danshen.adapter;

import android.content.Context;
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

import com.mc.danshen.R;
import com.mc.danshen.domain.FeedComment;
import com.mc.danshen.widget.MyURLSpan;
import com.mc.danshen.widget.TextViewTouch;

import java.util.List;

public class FdCommentAdapter extends BaseAdapter {
    List<FeedComment> mData;
    LayoutInflater mInflater;
    Context mContext;
    ViewHolder holder; 
    /**
     * Author id compared with each comment's to_uid; a match means the comment is addressed to the
     * author, so no reply target is shown.
     */
    int commentUid;
    @Override
    public int getCount() {
        return mData.size();
    }

    /**
     * The list is stored as passed and must be non-null, since getCount reads it directly.
     */
    public FdCommentAdapter(Context context, List<FeedComment> mList,int author_id) {
    	mInflater = LayoutInflater.from(context);
        mData = mList;
        mContext = context;
        commentUid = author_id;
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
            rowView = mInflater.inflate(R.layout.item_comment, null);
            ViewHolder holder = new ViewHolder();
            holder.tvName = (TextViewTouch) rowView.findViewById(R.id.tv_name);
            holder.tvMore = (TextView) rowView.findViewById(R.id.tv_more);
            rowView.setTag(holder);
    	}
    	ViewHolder holder = (ViewHolder) rowView.getTag();
    	FeedComment comment = mData.get(position);
    	String html;
    	// Example with commentUid 7: a comment from uid 3 to uid 7 renders as "<a
    	// href='3'>name:</a> text". A comment to uid 9 instead renders the commenter link without
    	// the colon, then " 回复<a href='9'>name2:</a> text".
    	if(comment.getTo_uid()==commentUid){
    		html = "<a href='"+comment.getUid()+"'>"+TextUtils.htmlEncode(comment.getNickname())+":</a> "+TextUtils.htmlEncode(comment.getContent());
    	} else {
    		html = "<a href='"+comment.getUid()+"'>"+TextUtils.htmlEncode(comment.getNickname())+"</a> 回复<a href='"+comment.getTo_uid()+"'>"+TextUtils.htmlEncode(comment.getTo_nickname())+":</a> "+TextUtils.htmlEncode(comment.getContent());
    	}
    	
    	holder.tvName.setText(Html.fromHtml(html));
		holder.tvName.setMovementMethod(TextViewTouch.LocalLinkMovementMethod.getInstance());
		CharSequence text = holder.tvName.getText();
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) holder.tvName.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			// Replace the default link spans with ones that open the linked user
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			// Removes the copied default spans; the loop takes each link's offsets from sp, which
			// still holds them.
			style.clearSpans();
			for (URLSpan url : urls) {
				MyURLSpan myURLSpan = new MyURLSpan(url.getURL(), mContext);
				style.setSpan(myURLSpan, sp.getSpanStart(url),
						sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			holder.tvName.setText(style);
			// The last row of a longer list shows the "more" entry instead of a comment
			boolean isFinal = (mData.size()==position+1&&position>4?true:false);
			// Both branches set both views, so a recycled row never keeps the visibility it had
			// for another position.
			if(isFinal){
				holder.tvName.setVisibility(View.GONE);
				holder.tvMore.setVisibility(View.VISIBLE);
			}else{
				holder.tvName.setVisibility(View.VISIBLE);
				holder.tvMore.setVisibility(View.GONE);
			}
		} 
        return rowView;
    }

	static class ViewHolder {
        TextViewTouch tvName;
        TextView tvMore;
    }
}

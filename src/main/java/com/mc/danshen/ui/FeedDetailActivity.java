/*
 * Shows one feed post with its photos, like list and comments, and lets the signed-in user like
 * it, comment, reply to a comment, delete comments and load further pages of comments. On start
 * the feed comes from one of two places. A positive "fid" extra makes getDataAll fetch the post
 * and its first comment page together. Otherwise the serialized feed extra is drawn at once and
 * only comments are fetched. The fields dong (current post), mList (comments in display order,
 * shared with the adapter), to_uid/to_nickname (reply target, set before each comment dialog
 * opens) and last_cid (paging cursor) are shared by every listener and network callback. A page
 * holding exactly 20 comments is taken to mean more may follow, which shows the "more" row.
 */
package com.mc.danshen.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;
import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.adapter.CommentDetailAdapter;
import com.mc.danshen.adapter.FeedPhotoAdapter;
import com.mc.danshen.domain.Feed;
import com.mc.danshen.domain.FeedComment;
import com.mc.danshen.domain.FeedLike;
import com.mc.danshen.domain.SimpleReturn;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.sub.FdPhotoGalleryActivity;
import com.mc.danshen.utils.Utils;
import com.mc.danshen.widget.CircularImageView;
import com.mc.danshen.widget.CustomDialog;
import com.mc.danshen.widget.DialogListener;
import com.mc.danshen.widget.ExpandableHeightListView;
import com.mc.danshen.widget.FeedURLSpan;
import com.mc.danshen.widget.MyURLSpan;
import com.mc.danshen.widget.TextViewTouch;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedDetailActivity extends BaseActivity implements OnClickListener{
	
	TextView tvName,tvContent,tvTime,tvLikeNum,tvCommentNum;
	CircularImageView avatar;
	ImageView imgGender,ivBanner,imgLike;
	ExpandableHeightListView cListview;
	GridView picGridView;
	LinearLayout likeWrap,commentWrap,listWrap;
	TextView btnDelete,tvSchool,tvLikeList;
	/**
	 * Signed-in user; comparing its uid with the post's or a comment's uid decides who sees
	 * counts, the like list and the delete option.
	 */
	UserInfo loginInfo;
	
	Context mContext;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Starts as an empty Feed and is replaced wholesale by getDataAll or by the intent extra, so
	 * listeners always read the current post through this field.
	 */
	Feed dong = new Feed();
	List<FeedComment> mList = new ArrayList<FeedComment>();
	
	CommentDetailAdapter cAdapter;
	
	/**
	 * last_cid stays 0 for the first comment page and is then set from the last loaded comment;
	 * to_uid is the user a new comment is addressed to.
	 */
	int last_cid=0,fid,to_uid;
	String to_nickname;
	DialogListener cListener;
	
	RelativeLayout hdConWrap,moreWrap,linearLike;
	PullToRefreshScrollView scrollWrap;
	ProgressBar footerLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_detail);
        initView();		
	}
	
	private void initView() {
		mContext = this;
		loginInfo = DSApplication.getInstance().getUserInfo();
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
		
		tvName = (TextView) findViewById(R.id.tv_name);
		tvContent = (TextView) findViewById(R.id.tv_content);
		avatar = (CircularImageView) findViewById(R.id.avatar);
		imgGender = (ImageView) findViewById(R.id.img_gender);
		ivBanner = (ImageView) findViewById(R.id.iv_banner);
		
		tvTime = (TextView) findViewById(R.id.tv_time);
		tvLikeNum = (TextView) findViewById(R.id.like_num);
		tvCommentNum = (TextView) findViewById(R.id.comment_num);
		btnDelete = (TextView) findViewById(R.id.btn_delete);
		
		likeWrap = (LinearLayout) findViewById(R.id.like_wrap);
		commentWrap = (LinearLayout) findViewById(R.id.comment_wrap);
		
		picGridView = (GridView) findViewById(R.id.pic_gridview);
		imgLike = (ImageView) findViewById(R.id.img_like);
		cListview = (ExpandableHeightListView) findViewById(R.id.comment_listview);
		listWrap = (LinearLayout) findViewById(R.id.list_wrap);
		
		hdConWrap = (RelativeLayout) findViewById(R.id.hd_con_wrap);
		// The header content and the "more" row stay hidden until loaded data decides their state.
		hdConWrap.setVisibility(View.GONE);
		moreWrap = (RelativeLayout) findViewById(R.id.more_wrap);
		moreWrap.setVisibility(View.GONE);
		moreWrap.setOnTouchListener(Utils.TouchDark);
		moreWrap.setOnClickListener(this);
		
		scrollWrap = (PullToRefreshScrollView) findViewById(R.id.scroll_wrap);
		// Pull-to-refresh reloads the post and the first comment page; getDataAll ends the refresh
		// animation in its callback.
		scrollWrap.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				getDataAll();
			}
        });
		avatar.setOnClickListener(this);
		
		linearLike = (RelativeLayout) findViewById(R.id.linear_like);
		tvLikeList = (TextView) findViewById(R.id.tv_like_list);
		footerLoading = (ProgressBar) findViewById(R.id.footer_loading);
		footerLoading.setVisibility(View.GONE);
		
		cAdapter = new CommentDetailAdapter(mContext);
		cListview.setAdapter(cAdapter);
		cListview.setExpanded(true);
		// Receives the text typed in the comment dialog and posts it with whatever reply target
		// to_uid/to_nickname holds at that moment. On success the new comment is put at index 0
		// and the comment count is bumped locally rather than refetched.
		cListener = new DialogListener() {
			@Override
			public void showDialog(Object text) {
				
				HttpRequest.feedComment(mContext, dong.getFid(), ((String) text), to_uid, to_nickname, new AbstractHttpRequestCallBack<FeedComment>(mContext) {

					@Override
					public void onSuccess(FeedComment obj) {
						mList.add(0, obj);
						cAdapter.setCommentList(mList);
						cAdapter.notifyDataSetChanged();
						dong.setComment_num(dong.getComment_num()+1);
						tvCommentNum.setText(dong.getComment_num()+"");
						listWrap.setVisibility(View.VISIBLE);
						Utils.showToast(mContext, "评论成功");
					};

				});
			}
		};
		
		cListview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Replies go to the tapped comment's author; tapping one's own comment opens
				// nothing.
				to_uid = mList.get(position).getUid();
				if (to_uid == loginInfo.getUid()) return;
				to_nickname = mList.get(position).getNickname();
				
				// A reply to the post owner opens the dialog with an empty nickname, although
				// to_nickname still keeps the owner's name for the request.
				if (to_uid == dong.getUid()) {
					CustomDialog.createCommentDialog(mContext, cListener, "").show();
				}
				else {
					CustomDialog.createCommentDialog(mContext, cListener, to_nickname).show();
				}
			}
		});
		cListview.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					final View view, final int position, long id) {
				// Only the post owner or the comment's author is offered deletion. Returning true
				// consumes the long press in every case, so the item click does not also fire.
				if (dong.getUid() == loginInfo.getUid() || mList.get(position).getUid() == loginInfo.getUid()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_LIGHT);
					builder.setMessage("删除此评论？");
					builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							commentDelete(position);
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					builder.show();  
				}
				return true;
			}
		});
				
		commentWrap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Commenting on the post itself targets the owner with an empty nickname.
				to_uid = dong.getUid();
				to_nickname = "";
				CustomDialog.createCommentDialog(mContext, cListener, "").show();
			}
		});
		
		// With no "fid" extra the default 0 selects the branch that reads the serialized feed, so
		// the caller must then supply "feed".
		fid = getIntent().getIntExtra("fid", 0);
		if (fid > 0) {
			getDataAll();
		}
		else {
			dong = (Feed) getIntent().getSerializableExtra("feed");
			fid = dong.getFid();
			// "is_comment" opens the comment dialog immediately, addressed to the owner by
			// nickname.
			if (getIntent().getBooleanExtra("is_comment", false)) {
				to_uid = dong.getUid();
				to_nickname = dong.getNickname();
				CustomDialog.createCommentDialog(mContext, cListener, "").show();
			}

			updateFeed();
			getDataComment();
		}
	}
	
	/**
	 * The response carries "feed" and "comment_list" as JSON strings. Both are parsed before any
	 * view changes, so a JSONException leaves the screen as it was. The refresh still completes
	 * because onRefreshComplete sits after the catch.
	 */
	private void getDataAll() {
		RequestParams params = new RequestParams();
		params.put("fid", String.valueOf(fid));
		
		HttpRequest.objAction(mContext, params, "http://api.example/index.php?r=feed/detail", new AbstractHttpRequestCallBack<JSONObject>(mContext) {
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					dong = Utils.readJson2Entity(obj.getString("feed"), new Feed());
					List<FeedComment> trans = Utils.readJson2EntityList(obj.getString("comment_list"), new FeedComment());
					
					// For example, 20 comments returned shows "more"; 13 hides it.
					if ( trans.size() == 20) {
						moreWrap.setVisibility(View.VISIBLE);
					}
					else {
						moreWrap.setVisibility(View.GONE);
					}
					// A refresh replaces the list rather than appending, so pages loaded earlier
					// are dropped and paging restarts from this page.
					mList.clear();
					mList.addAll(trans);

					updateFeed();
					updateComment();

				} catch (JSONException e) {
					e.printStackTrace();
				}
				scrollWrap.onRefreshComplete();
			}
		});
	}
	
	/**
	 * Appends the next page after last_cid to mList. The footer spinner shown here is hidden again
	 * by updateComment.
	 */
	private void getDataComment() {
		footerLoading.setVisibility(View.VISIBLE);
		
		RequestParams params = new RequestParams();
		params.put("fid", String.valueOf(dong.getFid()));
		params.put("last_cid", String.valueOf(last_cid));
		
		HttpRequest.getFeedCommentList(mContext, params, "http://api.example/index.php?r=feedComment/list", new AbstractHttpRequestCallBack<List<FeedComment>>(mContext) {

			@Override
			public void onSuccess(List<FeedComment> obj) {
				if ( obj.size() == 20) {
					moreWrap.setVisibility(View.VISIBLE);
				}
				else {
					moreWrap.setVisibility(View.GONE);
				}
				mList.addAll(obj);
				updateComment();
			}
		});
	}
	
	/**
	 * Redraws every post view from dong and reattaches the grid, banner and like listeners, so it
	 * is safe to call again after a refresh. setOnClickListener replaces any earlier listener
	 * rather than adding one.
	 */
	private void updateFeed() {
		tvName.setText(dong.getNickname());
		tvTime.setText(Utils.transTime(dong.getFeed_time()));
		tvContent.setText(dong.getContent());
		
		tvLikeNum.setText(dong.getLike_num()+"");
		tvCommentNum.setText(dong.getComment_num()+"");
		// Like and comment counts are shown only to the post's owner.
		if (dong.getUid() == loginInfo.getUid()) {
			tvLikeNum.setVisibility(View.VISIBLE);
			tvCommentNum.setVisibility(View.VISIBLE);
		}
		else {
			tvLikeNum.setVisibility(View.GONE);
			tvCommentNum.setVisibility(View.GONE);
		}

		imageLoader.displayImage(Utils.getAvatarUrl(dong.getUid()),
				avatar, DSApplication.options);

		if (dong.getPic_num() > 0) {
			picGridView.setVisibility(View.VISIBLE);
			// The photo adapter gets only the fid and photo count, and the gallery is opened with
			// the same pair plus the tapped position.
			FeedPhotoAdapter photoAdapter = new FeedPhotoAdapter(mContext, dong.getFid(), dong.getPic_num());	
			picGridView.setAdapter(photoAdapter);
		}
		else {
			picGridView.setVisibility(View.GONE);
		}
		
		picGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(mContext, FdPhotoGalleryActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("fid", dong.getFid());
				intent.putExtra("pic_num", dong.getPic_num());
				mContext.startActivity(intent);
			}
		});
		Log.e("YC", "dong.getType()2="+dong.getType());
		if (dong.getIs_like() == 0) {
			imgLike.setImageResource(R.drawable.icon_like);
		}
		else {
			imgLike.setImageResource(R.drawable.icon_like_select);
		}
		Log.e("YC", "dong.getType()5="+dong.getType());
		// The list area appears if there are comments, or, for the owner only, likes to list.
		// Neither check here hides it again.
		if (mList.size()>0) {
			listWrap.setVisibility(View.VISIBLE);
		}
		Log.e("YC", "dong.getType()4="+dong.getType());
		if (dong.getLike_list().size() > 0 && dong.getUid() == loginInfo.getUid()) {
			listWrap.setVisibility(View.VISIBLE);
		}
		Log.e("YC", "dong.getType()3="+dong.getType());
		
		// A topic post prefixes the content with a link whose href is "tid;name". For tid 7 and
		// topic "Run" the HTML is <a href='7;Run'>#Run#</a> followed by the escaped content. Both
		// parts are escaped so user text cannot inject markup.
		if (dong.getTid() > 0) {
			String topicName = htmlText(dong.getTopic_name());
			String content = "<a href='"+dong.getTid()+";"+topicName+"'>#"+topicName+"#</a> "+htmlText(dong.getContent());
			tvContent.setText(Html.fromHtml(content));
			tvContent.setMovementMethod(TextViewTouch.LocalLinkMovementMethod.getInstance());
			CharSequence text = tvContent.getText();  
	        if (text instanceof Spannable) {  
	            int end = text.length();  
	            Spannable sp = (Spannable) tvContent.getText();  
	            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);        
	            // The plain URLSpans that Html.fromHtml made are cleared and replaced over the
	            // same character ranges by FeedURLSpan, which receives the same href string.
	            SpannableStringBuilder style = new SpannableStringBuilder(text);  
	            style.clearSpans();
	            for (URLSpan url : urls){  
	                FeedURLSpan myURLSpan = new FeedURLSpan(url.getURL(),mContext);  
	                style.setSpan(myURLSpan, sp.getSpanStart(url),  
	                        sp.getSpanEnd(url),  
	                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);   
	            }
	            tvContent.setText(style);  
	        }
		}
		else {
			tvContent.setText(dong.getContent());
		}

		// Type 3 shows the post's own image, built from img_name and uid. Type 4 shows the
		// author's avatar. Either opens in a big-image dialog when tapped, and any other type
		// hides the banner.
		if (dong.getType() == 3) {
			ivBanner.setVisibility(View.VISIBLE);
			imageLoader.displayImage(Utils.getPhotoUri(dong.getImg_name(),dong.getUid(),2),
					ivBanner, DSApplication.options);
			ivBanner.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					CustomDialog.createBigImageDialog(mContext, Utils.getPhotoUri(dong.getImg_name(),dong.getUid(),1)).show();
				}
			});
		}
		else if (dong.getType() == 4) {
			ivBanner.setVisibility(View.VISIBLE);
			imageLoader.displayImage(Utils.getAvatarUrl(dong.getUid()),
					ivBanner, DSApplication.options);
			ivBanner.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					CustomDialog.createBigImageDialog(mContext, Utils.getAvatarUrl(dong.getUid())).show();
				}
			});
		}
		else {
			ivBanner.setVisibility(View.GONE);
		}
		
		if (dong.getLike_list().size() > 0 && dong.getUid() == loginInfo.getUid()) {
			updateLikeList();
		}

		likeWrap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An already-liked post only shows a toast, so is_like guards against a second
				// like request.
				if (dong.getIs_like() == 1) Utils.showToast(mContext, "已经赞过了~");
				else {
					RequestParams params = new RequestParams();
					params.put("fid", String.valueOf(dong.getFid()));	
					HttpRequest.simpleAction(mContext, params, "http://api.example/index.php?r=feed/like", new AbstractHttpRequestCallBack<SimpleReturn>(mContext) {
						@Override
						public void onSuccess(SimpleReturn obj) {
							// After success the state is updated locally. The count goes up by
							// one, is_like becomes 1 and the current user is put first in a new
							// like list, so the list is rebuilt only when the viewer owns the
							// post.
							imgLike.setImageResource(R.drawable.icon_like_select);
							dong.setLike_num(dong.getLike_num()+1);
							dong.setIs_like(1);
							tvLikeNum.setText(dong.getLike_num()+"");
							
							FeedLike like = new FeedLike();
							like.setUid(loginInfo.getUid());
							like.setNickname(loginInfo.getNickname());
							List<FeedLike> likes = new ArrayList<FeedLike>();
							likes.add(like);
							likes.addAll(dong.getLike_list());
							dong.setLike_list(likes);
							if (dong.getUid() == loginInfo.getUid()) {
								updateLikeList();
							}
						}
					});
				}
			}
		});
		
	}
	/**
	 * Hides the footer spinner and pushes the shared mList to the adapter. An empty list does not
	 * hide an area that is already visible.
	 */
	private void updateComment() {
		footerLoading.setVisibility(View.GONE);
		if (mList.size()>0) {
			listWrap.setVisibility(View.VISIBLE);
		}
		cAdapter.setCommentList(mList);
		cAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds one anchor per liker with the uid as href and the escaped nickname as text. The
	 * separator falls inside the anchor, so likers (5,"Ann") and (9,"Bo") give <a href='5'>Ann,
	 * </a> <a href='9'>Bo</a>.
	 */
	private void updateLikeList() {
		listWrap.setVisibility(View.VISIBLE);
		linearLike.setVisibility(View.VISIBLE);
		String htmlLinkText = "";
		for (int i=0; i<dong.getLike_list().size(); i++) {
			htmlLinkText += "<a href='";
			htmlLinkText += dong.getLike_list().get(i).getUid()+"'>"+htmlText(dong.getLike_list().get(i).getNickname());
			if (i<dong.getLike_list().size()-1) {
				htmlLinkText += ", ";
			}
			htmlLinkText += "</a> ";
		}
		tvLikeList.setText(Html.fromHtml(htmlLinkText));
		tvLikeList.setMovementMethod(TextViewTouch.LocalLinkMovementMethod.getInstance());
		CharSequence text = tvLikeList.getText();
        if (text instanceof Spannable) {  
            int end = text.length();  
            Spannable sp = (Spannable) tvLikeList.getText();  
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);        
            // As for topic links, each URLSpan is swapped for a MyURLSpan over the same range and
            // with the same href.
            SpannableStringBuilder style = new SpannableStringBuilder(text);  
            style.clearSpans();
            for (URLSpan url : urls){  
                MyURLSpan myURLSpan = new MyURLSpan(url.getURL(),mContext);  
                style.setSpan(myURLSpan, sp.getSpanStart(url),  
                        sp.getSpanEnd(url),  
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);   
            }  
            tvLikeList.setText(style);
        }
	}
	
	/**
	 * A null string becomes the literal text "null" rather than failing in htmlEncode.
	 */
	private static String htmlText(String s) {
		return s == null ? "null" : TextUtils.htmlEncode(s);
	}
	
	private void commentDelete(final int position) {
		RequestParams params = new RequestParams();
		// The comment is taken at the long press; the reply removes it wherever the list holds it then.
		final FeedComment comment = mList.get(position);
		params.put("cid", String.valueOf(comment.getCid()));
		
		HttpRequest.simpleAction(mContext, params, "http://api.example/index.php?r=feedComment/delete", new AbstractHttpRequestCallBack<SimpleReturn>(mContext) {
			@Override
			public void onSuccess(SimpleReturn obj) {
				// Removal is by object, so comments prepended or paged in after the long press do
				// not make it delete the wrong row.
				mList.remove(comment);
				cAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.more_wrap:
			// The cursor is the cid of the last comment shown. The row is hidden at once so
			// repeated taps cannot start duplicate requests, and getDataComment shows it again
			// only if a full page comes back.
			last_cid = mList.get(mList.size() - 1).getCid();
			moreWrap.setVisibility(View.GONE);
			getDataComment();
			break;
		case R.id.avatar:
			// Opens the post author's profile, passing the uid as "p_uid".
			startActivity(new Intent(mContext, ProfileActivity.class).putExtra("p_uid",dong.getUid()));
			break;
			
		default:
			break;
		}
		
	}

}

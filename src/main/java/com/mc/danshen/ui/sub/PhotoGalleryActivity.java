/*
 * Shows a user's photos as swipeable pages with a "current/total" title and, when the viewer owns
 * the photos, a delete button. Intent extras supply the starting index, the owner's uid and a
 * semicolon-joined list of photo names. initData must run before initView because the page count
 * comes from that list. The adapter draws each page's image from urls when the page is created,
 * while pageViews only sets the page count, so a deletion has to remove the entry from both lists
 * before the adapter is told to refresh.
 */
package com.mc.danshen.ui.sub;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.domain.SimpleReturn;
import com.mc.danshen.domain.UserInfo;
import com.mc.danshen.http.AbstractHttpRequestCallBack;
import com.mc.danshen.http.HttpRequest;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 照片画廊
 *
 */
public class PhotoGalleryActivity extends BaseActivity {
	Context mContext;
	private ViewPager viewPager;
	private List<String> urls = new ArrayList<String>();
	/**
	 * One placeholder layout per photo; the adapter uses this list only for its size, so it must
	 * stay the same length as urls.
	 */
	List<View> pageViews = new ArrayList<View>();
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Index of the page in view; the page listener updates it, and it is used both for the title
	 * and to pick which photo a delete removes.
	 */
	int now_position;
	/**
	 * Uid of the photos' owner, compared with the logged-in uid to decide whether deleting is
	 * offered, and used when building each photo address.
	 */
	int p_uid; 
	TextView pageTitle;
	UserInfo loginInfo;
	Button btnBack,btnDelete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_gallery);
		initData();
		initView();
	}

	private void initData() {
		loginInfo = DSApplication.getInstance().getUserInfo();
		now_position = getIntent().getIntExtra("position", 0);
		p_uid = getIntent().getIntExtra("p_uid", 0);
		// For a photoStr such as "a.jpg;b.jpg" this yields two entries; a string with no ';' gives
		// a single entry.
		String[] urlArray = getIntent().getStringExtra("photoStr").split(";");
		for(int i = 0 ; i < urlArray.length ; i++){
			urls.add(urlArray[i]);
		}
	}

	private void initView() {
		mContext = this;
		viewPager = (ViewPager) findViewById(R.id.photo_pages);
		pageTitle = (TextView) findViewById(R.id.page_title);
		setTitle();
		
		// The shared loader is set up with default settings before the pager asks for any page.
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
		
		for(int i = 0 ; i < urls.size() ; i++){
			LinearLayout l=new LinearLayout(this);
			ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			l.addView(iv,params);
			pageViews.add(l);
		}
		adapter = new MyPhotoAdapter(pageViews);
		viewPager.setAdapter(adapter);
		// The title for this position was already set above, and the listener is attached only
		// afterwards.
		viewPager.setCurrentItem(now_position);
		viewPager.setOnPageChangeListener(new PhotoPageChangeListener());
		// Deleting is offered only when the logged-in user owns these photos.
		if(loginInfo.getUid() == p_uid){
			btnDelete = (Button) findViewById(R.id.btn_delete);
			btnDelete.setVisibility(View.VISIBLE);
			btnDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					HttpRequest.deletePhoto(mContext, urls.get(now_position), new AbstractHttpRequestCallBack<SimpleReturn>(mContext) {
						
						@Override
						public void onSuccess(SimpleReturn obj) {
							// Return code 1000 is treated as success; any other code shows the
							// server's message and leaves both lists untouched.
							if(obj.getReturn_code() == 1000){
								urls.remove(now_position);
								// The stored photo count drops by one and the updated info is
								// written back to the application.
								loginInfo.setPhoto_num(loginInfo.getPhoto_num() - 1);
								DSApplication.getInstance().setUserInfo(loginInfo);
								if(urls.size() == 0){
									finish();
								}
								// Removing the same index from pageViews keeps the page count in
								// step with urls before the pages are rebuilt.
								pageViews.remove(now_position);
								adapter.notifyDataSetChanged();
								setTitle();
							}else{
								Utils.showToast(mContext, obj.getReturn_info());
							}
						}
					});
				}
			});
		}
		
	}
	
	MyPhotoAdapter adapter;
	private void setTitle(){
		// Example: on the second of five photos the title reads 形象照(2/5).
		pageTitle.setText("形象照(" + (now_position+1) + "/" + urls.size() + ")");
	}
	
	/**
	 * 页卡切换监听
	 */
	class PhotoPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			now_position = position;
			setTitle();
		}
	}

	class MyPhotoAdapter extends PagerAdapter{
		List<View> views;
		public MyPhotoAdapter(List<View> l) {
			views = l;
		}
		/**
		 * Number of upcoming getItemPosition calls that should still report POSITION_NONE.
		 */
		private int mChildCount = 0; 
		@Override
		public void notifyDataSetChanged() {
			mChildCount = getCount();
			super.notifyDataSetChanged();
		}
		// force existing pages to be rebuilt after the data changed
		@Override
		public int getItemPosition(Object object) {
			// Example: after one of three photos is deleted, getCount is 2, so the next two calls
			// return POSITION_NONE and the pager re-creates those pages from the shortened urls
			// list.
			if (mChildCount > 0) {
				mChildCount--;
				return POSITION_NONE; 
			}
			return super.getItemPosition(object); 
		}
		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Each page gets a new ImageView instead of the stored placeholder, and its address is
			// built from the photo name at this position and the owner's uid.
			ImageView iv = new ImageView(mContext);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageLoader.displayImage(Utils.getPhotoUri(urls.get(position), p_uid, 1), iv, DSApplication.options);
			((ViewPager) container).addView(iv, 0);
			// Returning the view itself lets the identity check in isViewFromObject match it.
			return iv;
		}
	}
}

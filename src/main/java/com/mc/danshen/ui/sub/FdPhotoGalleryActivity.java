/*
 * Pages through the full-size pictures of one feed. initView reads the extras, sets the adapter
 * before jumping to the starting page, and keeps now_position in step with swipes so setTitle can
 * show a 1-based counter. The adapter creates one ImageView per page on demand and removes it when
 * the pager drops that page.
 */
package com.mc.danshen.ui.sub;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mc.danshen.DSApplication;
import com.mc.danshen.R;
import com.mc.danshen.ui.BaseActivity;
import com.mc.danshen.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Full-size pictures of one feed: pages 1..pic_num of the "fid" extra, opened at "position"
 * (0-based).
 */
public class FdPhotoGalleryActivity extends BaseActivity {

    Context mContext;
    ViewPager viewPager;
    TextView pageTitle;
    ImageLoader imageLoader = ImageLoader.getInstance();
    int now_position;
    int fid;
    int pic_num;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fd_photo_gallery);
        initView();
    }

    private void initView() {
        mContext = this;
        now_position = getIntent().getIntExtra("position", 0);
        fid = getIntent().getIntExtra("fid", 0);
        // With the default of 0 the pager has no pages at all.
        pic_num = getIntent().getIntExtra("pic_num", 0);

        imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
        pageTitle = (TextView) findViewById(R.id.page_title);
        viewPager = (ViewPager) findViewById(R.id.photo_pages);
        viewPager.setAdapter(new FeedPhotoPagerAdapter());
        // This must follow setAdapter, otherwise there are no pages to move to.
        viewPager.setCurrentItem(now_position);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                now_position = position;
                setTitle();
            }
        });
        // Called once directly, because setCurrentItem runs before the listener is attached and so
        // fires no onPageSelected.
        setTitle();
    }

    private void setTitle() {
        // For example, position 2 with 5 pictures shows (3/5).
        pageTitle.setText("(" + (now_position + 1) + "/" + pic_num + ")");
    }

    class FeedPhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pic_num;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own ImageView, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view added in instantiateItem, so only the pages the pager keeps stay in
            // the container.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = new ImageView(mContext);
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Feed pictures are numbered from 1.
            imageLoader.displayImage(Utils.getFeedUrl(fid, position + 1), iv, DSApplication.options);
            container.addView(iv);
            return iv;
        }
    }
}

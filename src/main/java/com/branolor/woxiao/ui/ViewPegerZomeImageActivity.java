/*
 * Full-screen pager of zoomable images. The URL list and the starting index come from the intent.
 * A PagerAdapter builds one PhotoView per page as it is needed, loads that page's URL with
 * Picasso, and removes the view when the pager drops the page. The view itself serves as the page
 * key, so isViewFromObject only has to check that both are the same object.
 */
package com.branolor.woxiao.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.branolor.woxiao.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * Swipeable viewer for remote images. Extras: IMAGES_URI (List of URLs), IMAGE_INDEX (the one
 * shown first).
 */
public class ViewPegerZomeImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewpager_zoomimage);
        final List<String> images = (List<String>) getIntent().getSerializableExtra("IMAGES_URI");
        ViewPager viewPager = (ViewPager) findViewById(R.id.id_viewpager_zoomimage);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                PhotoView photoView = new PhotoView(container.getContext());
                // The same placeholder image is shown while loading and if the load fails.
                Picasso.with(ViewPegerZomeImageActivity.this).load(images.get(position))
                        .placeholder(R.mipmap.no_body_icon).error(R.mipmap.no_body_icon).into(photoView);
                // The page has to be added to the container here; instantiateItem must both attach
                // the view and return its key.
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return photoView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Called after setAdapter so the pages exist; ViewPager clamps an index past the end to
        // the last page.
        viewPager.setCurrentItem(getIntent().getIntExtra("IMAGE_INDEX", 0));
    }
}

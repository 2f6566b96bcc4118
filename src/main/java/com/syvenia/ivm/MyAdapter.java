/*
 * Feeds a ViewPager from a fixed list of prebuilt views. The page count is the list size, and a
 * page's view is added to the container when the pager asks for it and removed when the pager
 * drops it.
 */
package com.syvenia.ivm;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter of the contacts screen: one page per view it is handed.
 */
public class MyAdapter extends PagerAdapter {
	private List<View> views;

	public MyAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The identity check holds because instantiateItem returns the view itself as the page
		// key.
		return view == object;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewGroup) container).addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewGroup) container).removeView((View) object);
	}
}

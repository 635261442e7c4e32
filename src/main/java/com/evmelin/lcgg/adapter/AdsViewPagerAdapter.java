/*
 * Displays a looping strip of banner images for a ViewPager, where each image opens a linked page
 * when tapped. The pager sees a nearly endless page count, and every page index is folded onto two
 * lists by modulo. The index picks an image URL and its paired link target, and it also picks one
 * of three ImageViews that are reused in turn. Images come from ImageDownLoader, either at once or
 * through a callback. A replacement URL list set by setImageUrlList is swapped in on the next
 * instantiateItem call.
 */
package com.evmelin.lcgg.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evmelin.lcgg.UI.activity.OpenUrlActivity;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.ImageDownLoader;
import com.evmelin.lcgg.tools.Log;
import com.evmelin.lcgg.tools.Rotate3dAnimation;

import java.util.ArrayList;

public class AdsViewPagerAdapter extends PagerAdapter {
	/**
	 * Image URLs the pages read from; replaced by mRefreshImageUrlList each time a page is
	 * instantiated.
	 */
	private ArrayList<String> mImageUrlList;
	private ArrayList<String> mRefreshImageUrlList;
	private ArrayList<ImageView> mImageViewList;
	/**
	 * Link targets matched to mImageUrlList by index, so it must hold at least as many entries as
	 * the image list.
	 */
	private ArrayList<String> mImageToUrlList;
	private Activity mContext;
	/**
	 * setPrimaryItem stores the raw pager position here, while instantiateItem stores the folded
	 * URL index.
	 */
	private int mPosition = 0;
	private ImageDownLoader mImageDownLoader;

	public AdsViewPagerAdapter(ArrayList<String> imageUrlList, ArrayList<String> imageToUrlList, Activity context) {
		this.mImageUrlList = imageUrlList;
		this.mContext = context;
		mImageDownLoader = new ImageDownLoader(mContext);
		mImageViewList = new ArrayList<ImageView>();
		// Both lists start as the same reference, so the first instantiateItem swap changes
		// nothing until setImageUrlList supplies a new list.
		mRefreshImageUrlList = imageUrlList;
		mImageToUrlList = imageToUrlList;
		// Only three ImageViews exist; pages share them by position modulo 3, so pages 0, 3 and 6
		// all use the first view.
		for (int i = 0; i < 3; i++) {
			ImageView imageView = new ImageView(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(params);
			imageView.setOnClickListener(new ImageOnClickListener());
			mImageViewList.add(imageView);
		}
		
	}

	/**
	 * The new list is read only when the next page is instantiated; getCount keeps using the
	 * current list until then.
	 */
	public void setImageUrlList(ArrayList<String> list) {
		mRefreshImageUrlList = list;
	}

	@Override
	public int getCount() {
		// Integer.MAX_VALUE gives effectively endless swiping; an empty URL list reports zero
		// pages so the modulo in instantiateItem never divides by zero.
		return mImageUrlList.size() == 0 ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		mPosition = position;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The pending list is swapped in before indexing, so this page and getCount use the
		// refreshed URLs from now on.
		mImageUrlList = mRefreshImageUrlList;
		// Folds the pager position into the URL range; with 5 URLs, position 7 gives index 2, and
		// a negative remainder is shifted up by the list size.
		int urlPosition = position % mImageUrlList.size();
		if (urlPosition < 0) {
			urlPosition = urlPosition + mImageUrlList.size();
		}
		String imageUrl = mImageUrlList.get(urlPosition);
		mPosition = urlPosition;
		// Folds the same position onto the three shared views, so position 7 uses view 1.
		position = position % mImageViewList.size();
		if (position < 0) {
			position = position + mImageViewList.size();
		}
		ImageView imageView = mImageViewList.get(position);
		// A shared view may still be attached from an earlier page, and it must be detached before
		// addView or that call throws.
		ViewParent vp = imageView.getParent();
		if (vp != null) {
			ViewGroup parent = (ViewGroup) vp;
			parent.removeView(imageView);
		}

		container.addView(imageView);
		final ImageView iv = imageView;
		
		// A bitmap returned here is applied straight away below; the listener applies one that
		// arrives later and refreshes the pager.
		Bitmap bitmap = mImageDownLoader.downloadImage(Common.getDialImageDirPath(), imageUrl,
				new ImageDownLoader.onImageLoaderListener() {
					@Override
					public void onImageLoader(Bitmap bitmap, String url) {

						Drawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
						iv.setBackgroundDrawable(drawable);
						notifyDataSetChanged();
					}
				});
		// The tag is read by ImageOnClickListener as the target URL, so it must be set before the
		// view can be tapped.
		imageView.setTag(mImageToUrlList.get(urlPosition));
		if (bitmap != null) {
			imageView.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), bitmap));			
		}
		Log.i("yyy", ""+imageUrl, true);
		return mImageViewList.get(position);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		// Only positions 0 to 2 reach removeView; for higher positions this returns early, and the
		// view is detached when instantiateItem next reuses it.
		if (mImageViewList.size() == 0 || position >= mImageViewList.size()) {
			return;
		}
		((ViewGroup)container).removeView(mImageViewList.get(position));
	}

	/**
	 * Builds a Rotate3dAnimation from the given arguments; it runs for 5000 ms with an
	 * accelerating interpolator and keeps its end state.
	 */
	private Rotate3dAnimation applyRotation(float start, float end,
			float centerX, float centerY) {
		Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX,
				centerY, 0f, true);
		rotation.setDuration(5000);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		return rotation;
	}

	/**
	 * On animation end, clears the animation on the shared ImageView at the stored index, which
	 * must be 0 to 2.
	 */
	private class onAnimationListener implements Animation.AnimationListener {
		private int mPosition;

		public onAnimationListener(int position) {
			mPosition = position;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			mImageViewList.get(mPosition).clearAnimation();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Opens OpenUrlActivity with an empty title and the tapped view's link target.
	 */
	private class ImageOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, OpenUrlActivity.class);
			intent.putExtra("title", "");
			// Reads the tag set in instantiateItem.
			intent.putExtra("url", v.getTag().toString());
			mContext.startActivity(intent);
		}
	}

}

/*
 * Binds a list of GridItemInfo entries to grid cells, each showing a title and a background image.
 * getView inflates a cell layout only when no recycled view is given, and caches the cell's two
 * child views in a Hodler stored as the view's tag. Images come from ImageDownLoader. A bitmap
 * returned directly is applied at once. Otherwise a later callback applies the fetched bitmap and
 * calls notifyDataSetChanged so the grid redraws.
 */
package com.evmelin.lcgg.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmelin.lcgg.R;
import com.evmelin.lcgg.mode.GridItemInfo;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.ImageDownLoader;

import java.util.List;

public class GridViewAdapter extends BaseAdapter {

	private Activity mContext;
	private List<GridItemInfo> mGridItemInfoList;
	private ImageDownLoader mImageDownLoader;

	/**
	 * The list is kept by reference, not copied, so changes made to it elsewhere show up in
	 * getCount and getItem after notifyDataSetChanged.
	 */
	public GridViewAdapter(Activity context, List<GridItemInfo> gridItemInfoListList) {
		mContext = context;
		mGridItemInfoList = gridItemInfoListList;
		mImageDownLoader = new ImageDownLoader(mContext);
	}

	@Override
	public int getCount() {
		return mGridItemInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mGridItemInfoList.get(position);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		Hodler hodler;

		// A null view means there is nothing to recycle. Otherwise the Hodler set when that view
		// was first inflated is reused, which skips the findViewById lookups.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.item_gridview, null);//创建item布局和hodler对象
			hodler = new Hodler();
			hodler.imageView = (ImageView) view.findViewById(R.id.iv_g_item);
			hodler.textView = (TextView) view.findViewById(R.id.tv_g_item);
			view.setTag(hodler);
		} else {
			hodler = (Hodler) view.getTag();
		}

		// Held in a final local so the anonymous listener below can reach this cell's ImageView
		// when the download finishes.
		final ImageView imageView = hodler.imageView;

		GridItemInfo info = mGridItemInfoList.get(index);

		hodler.textView.setText(info.getTitle());

		Bitmap bitmap = mImageDownLoader.downloadImage(Common.getDialImageDirPath(), info.getImageUrl(),
				new ImageDownLoader.onImageLoaderListener() {
					@Override
					public void onImageLoader(Bitmap bitmap, String url) {
						Drawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
						imageView.setBackgroundDrawable(drawable);
						notifyDataSetChanged();//图片下载完成后对控件进行刷新,即自动实现getView方法
					}
				});

		// A null return leaves the image to be set by the listener callback.
		if (bitmap != null) {
			hodler.imageView.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
		}

		return view;
	}

	private class Hodler {
		private TextView textView;
		private ImageView imageView;
	}
}

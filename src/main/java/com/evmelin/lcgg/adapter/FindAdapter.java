package com.evmelin.lcgg.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmelin.lcgg.R;
import com.evmelin.lcgg.mode.FindListViewInfo;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.ImageDownLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds FindListViewInfo entries to rows showing a logo, title and description. Spacing and
 * dividers depend on fixed row positions. Logos come from ImageDownLoader, either at once or later
 * through a listener. Each image view is tagged with its URL so a late image lands only in a row
 * that still shows that logo.
 */
public class FindAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Public so callers can fill it; call notifyDataSetChanged after changing it so the list
	 * redraws.
	 */
	public List<FindListViewInfo> data;

	public FindAdapter(Context mContext) {

		this.mContext = mContext;
		data = new ArrayList<FindListViewInfo>();
	}

	@Override
	public int getCount() {

		return data.size();
	}

	@Override
	public Object getItem(int position) {

		return data.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Uses the holder pattern: views are found once at inflation and reused through the row
		// tag.
		Holder holder = null;
		if (convertView == null) {

			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_find, null);
			holder = new Holder();
			holder.v_line_width = (View) convertView.findViewById(R.id.v_line_width);
			holder.ll_item_height = (LinearLayout) convertView.findViewById(R.id.ll_item_height);
			holder.lvImg = (ImageView) convertView.findViewById(R.id.iv_find_img);
			holder.title = (TextView) convertView.findViewById(R.id.tv_find_title);
			holder.tv_find_describle = (TextView) convertView.findViewById(R.id.tv_find_describle);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// Row 3 shows the extra spacer block and rows 3 and 6 hide their divider; this layout is
		// tied to fixed positions, and a recycled row hides the spacer again.
		if(position == 3) {
			holder.ll_item_height.setVisibility(View.VISIBLE);
			holder.v_line_width.setVisibility(View.GONE);
			
		} else if (position == 6) {
			holder.ll_item_height.setVisibility(View.GONE);
			holder.v_line_width.setVisibility(View.GONE);
		} else {
			holder.ll_item_height.setVisibility(View.GONE);
			holder.v_line_width.setVisibility(View.VISIBLE);
		}
		
		holder.tv_find_describle.setText(data.get(position).getDescrible());
		holder.title.setText(data.get(position).getTitle());
		final ImageView iv = holder.lvImg;
		String url = data.get(position).getLogo();
		// The tag is set before the download starts so the listener's URL check sees this row's
		// current logo.
		iv.setTag(url);

		// A new ImageDownLoader is created on every bind, and a non-null return is applied at once
		// below.
		ImageDownLoader imageDownLoader = new ImageDownLoader(mContext);
		Bitmap bitmap = imageDownLoader.downloadImage(Common.getDialImageDirPath(), url, new ImageDownLoader.onImageLoaderListener() {
			// The view captured at bind time takes the image only while it still shows that logo;
			// a row recycled since keeps its own.
			@Override
			public void onImageLoader(Bitmap bitmap, String url) {
				if (!url.equals(iv.getTag())) {
					return;
				}
				Drawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
				iv.setBackgroundDrawable(drawable);
			}
		});
		if (bitmap != null) {
			iv.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
		}

		return convertView;
	}

	class Holder {

		LinearLayout ll_item_height;
		ImageView lvImg;
		TextView title;
		TextView tv_find_describle;
		View v_line_width;
	}

}

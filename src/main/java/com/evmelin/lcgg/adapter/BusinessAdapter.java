/*
 * Binds BusinessInfo rows to item_list_business views. Row views are reused through a Holder tag.
 * Each bind asks ImageDownLoader for the image, sets whatever bitmap comes back right away, and
 * sets it again whenever the callback delivers one.
 */
package com.evmelin.lcgg.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmelin.lcgg.R;
import com.evmelin.lcgg.mode.BusinessInfo;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.ImageDownLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 合作商家列表；调用方直接填充 data 后刷新
 */
public class BusinessAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Created empty in the constructor and read directly by getCount, getItem and getView.
	 */
	public List<BusinessInfo> data;

	public BusinessAdapter(Context context) {
		mContext = context;
		data = new ArrayList<BusinessInfo>();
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
		// Ids are positions, so they change whenever data is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_business, null);
			holder = new Holder();
			holder.img = (ImageView) convertView.findViewById(R.id.iv_business_img);
			holder.title = (TextView) convertView.findViewById(R.id.tv_business_title);
			holder.address = (TextView) convertView.findViewById(R.id.tv_business_address);
			holder.content = (TextView) convertView.findViewById(R.id.tv_business_content);
			holder.evaluate = (TextView) convertView.findViewById(R.id.tv_business_evaluate);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		BusinessInfo info = data.get(position);
		holder.title.setText(info.getTitle());
		// Example: an evaluate of 5 shows as 评价：5 through int-to-string concatenation.
		holder.address.setText("地址：" + info.getAddress());
		holder.content.setText(info.getContenxt());
		holder.evaluate.setText("评价：" + info.getEvaluate());

		// A final copy, so the anonymous callback can set the image on this row's view.
		final ImageView iv = holder.img;
		Bitmap bitmap = new ImageDownLoader(mContext).downloadImage(Common.getDialImageDirPath(),
				info.getImg(), new ImageDownLoader.onImageLoaderListener() {
					@Override
					public void onImageLoader(Bitmap bitmap, String url) {
						iv.setImageBitmap(bitmap);
					}
				});
		// Set whatever the call returns, so a null clears the image left over from a reused row.
		iv.setImageBitmap(bitmap);

		return convertView;
	}

	class Holder {
		ImageView img;
		TextView title;
		TextView address;
		TextView content;
		TextView evaluate;
	}
}

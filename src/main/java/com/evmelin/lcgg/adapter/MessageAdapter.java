/*
 * Feeds a list of MessageInfo entries to a list view, one row per message with a coloured side
 * block, a title, plain-text content and a split date. Rows reuse their inflated layout through a
 * Hodler kept as the view's tag. The entries live in the static data field, so every adapter
 * instance reads the same list. Constructing an adapter replaces that list with a new empty one.
 */
package com.evmelin.lcgg.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmelin.lcgg.R;
import com.evmelin.lcgg.mode.MessageInfo;
import com.evmelin.lcgg.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends BaseAdapter{
	private String TAG = "MessageAdapter";
	private Context mContext;
	public static List<MessageInfo> data;

	public MessageAdapter(Context context){
		mContext = context;
		data = new ArrayList<>();
	}


	@Override
	public Object getItem(int index) {
		return data.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		Hodler hodler;

		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.item_message, null);//创建item布局和hodler对象
			hodler = new Hodler();
			hodler.tv_title = (TextView) view.findViewById(R.id.tv_title);
			hodler.tv_content = (TextView) view.findViewById(R.id.tv_content);
			hodler.tv_year = (TextView) view.findViewById(R.id.tv_year);
			hodler.tv_day = (TextView) view.findViewById(R.id.tv_day);
			hodler.ll_right = (LinearLayout) view.findViewById(R.id.ll_right);

			view.setTag(hodler);
		} else {
			hodler = (Hodler) view.getTag();
		}

		// The ll_right background must be a GradientDrawable or this cast throws. It is mutated
		// first, so each row has its own colour rather than the shared resource state.
		GradientDrawable gradientDrawable =(GradientDrawable)hodler.ll_right.getBackground().mutate();
		// bgcolor picks a colour by position modulo five, so row 7 gets the colour for remainder
		// 2, and the pattern repeats every five rows.
		gradientDrawable.setColor(Color.parseColor(bgcolor(index)));

		hodler.tv_title.setText(data.get(index).getTitle());

		// The content is parsed as HTML into text and then passed through Utils.delHTMLTag. If any
		// step throws, the row shows the message title instead.
		try{
			hodler.tv_content.setText(Utils.delHTMLTag(Html.fromHtml(data.get(index).getContent()).toString()));
		}catch (Exception e){
			hodler.tv_content.setText(data.get(index).getTitle());
		}

		// createtime must hold at least ten characters in a form like yyyy-MM-dd. Characters 0 to
		// 6 give yyyy-MM for the year field, and characters 8 to 9 give dd for the day. A shorter
		// string throws StringIndexOutOfBoundsException.
		String time = data.get(index).getCreatetime();
		hodler.tv_day.setText(time.substring(8,10));
		hodler.tv_year.setText(time.substring(0,7));

		return view;
	}

	private String bgcolor(int index){
		String str = "";
		switch (index%5){
			case 0:
				str = "#0ABE8C";
				break;
			case 1:
				str = "#E5CC16";
				break;
			case 2:
				str = "#FF5E19";
				break;
			case 3:
				str = "#F23B19";
				break;
			case 4:
				str = "#09ADC0";
				break;
		}

		return str;
	}

	private class Hodler {
		private TextView tv_title;
		private TextView tv_content;
		private TextView tv_year;
		private TextView tv_day;
		private LinearLayout ll_right;

	}

}

/*
 * Binds contacts to list rows that show a name and phone number, with optional alphabetical
 * section headers. When headers are on, a row shows the first letter of its sort key whenever that
 * letter differs from the previous row's letter. For the headers to group correctly, the list
 * should already be ordered by sort key. Each row's call button copies the contact into Common's
 * call fields and picks a calling route from the "call_way" preference.
 */
package com.evmelin.lcgg.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmelin.lcgg.R;
import com.evmelin.lcgg.UI.activity.CallingActivity;
import com.evmelin.lcgg.UI.activity.SelectCallActivity;
import com.evmelin.lcgg.mode.ContactInfo;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.Preferences;
import com.evmelin.lcgg.tools.SipCallHelp;
import com.evmelin.lcgg.tools.Utils;

import java.util.ArrayList;

public class ContactAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<ContactInfo> mContactInfoList;
	/**
	 * Headers are on by default; only the three-argument constructor can turn them off.
	 */
	private boolean isShowLetter = true;
	private String TAG = "ContactAdapter";

	public ContactAdapter(Context context, ArrayList<ContactInfo> list) {
		mContext = context;
		mContactInfoList = list;
	}
	
	public ContactAdapter(Context context, ArrayList<ContactInfo> list, boolean isShowLetter) {
		mContext = context;
		mContactInfoList = list;
		this.isShowLetter = isShowLetter;
	}

	@Override
	public int getCount() {
		return mContactInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mContactInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_contact, null);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_contact_name);
			holder.tvPhone = (TextView) convertView.findViewById(R.id.tv_contact_phone);
			holder.tvArea = (TextView) convertView.findViewById(R.id.tv_contact_area);
			holder.tvLetter = (TextView) convertView.findViewById(R.id.tv_letter);
			holder.lineLetter = convertView.findViewById(R.id.line_letter);
			holder.btCallItem = (ImageView) convertView.findViewById(R.id.bt_call_item);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final ContactInfo info = mContactInfoList.get(position);
		// Both header views are hidden first so a recycled row drops a header it showed before;
		// the code below shows them again only where needed.
		holder.lineLetter.setVisibility(View.GONE);
		holder.tvLetter.setVisibility(View.GONE);

		if (isShowLetter) {
			String curLetter = Utils.getFirstLetter(info.getSortKey());
			// The first row always gets a header; after that, a header appears only when the
			// letter changes, so sort keys "Anna" then "Bob" give row 1 the header "B".
			if (position == 0) {
				holder.lineLetter.setVisibility(View.VISIBLE);
				holder.tvLetter.setVisibility(View.VISIBLE);
				holder.tvLetter.setText(curLetter);
			} else {
				ContactInfo preInfo = mContactInfoList.get(position - 1);
				String preLetter = Utils.getFirstLetter(preInfo.getSortKey());
				if (!preLetter.equals(curLetter)) {
					holder.lineLetter.setVisibility(View.VISIBLE);
					holder.tvLetter.setVisibility(View.VISIBLE);
					holder.tvLetter.setText(curLetter);
				}
			}
		}

		// The call button's visibility comes from a flag set on each contact.
		if (info.isShowCallItem()) {
			holder.btCallItem.setVisibility(View.VISIBLE);
		} else {
			holder.btCallItem.setVisibility(View.GONE);
		}

		holder.tvName.setText(info.getName());
		holder.tvPhone.setText(info.getPhone1());
		holder.btCallItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The call screens read the number, area and name from these Common fields, so
				// they are set before routing.
				Common.mCallPhone = info.getPhone1();
				Common.mCallAera = info.getPhoneAera();
				Common.mCallName = info.getName();
				Preferences pref = new Preferences(mContext);
				String type = pref.getPreferenceStringValue("call_way");
				// "0" opens CallingActivity, "1" places a SIP call, "2" uses SIP on Wi-Fi and
				// CallingActivity otherwise, and any other value opens SelectCallActivity. No
				// screen transition is applied.
				if (type.equals("0")) {
					Intent intent = new Intent(mContext, CallingActivity.class);
					mContext.startActivity(intent);
				} else if (type.equals("1")) {
					SipCallHelp.placeCallWithOption(null, mContext, info.getPhone1());
				} else if (type.equals("2")) {
					if (Common.checkWIFI(mContext)) {
						SipCallHelp.placeCallWithOption(null, mContext, info.getPhone1());
					} else {
						Intent intent = new Intent(mContext, CallingActivity.class);
						mContext.startActivity(intent);
					}
				} else {
					Intent intent = new Intent(mContext, SelectCallActivity.class);
					mContext.startActivity(intent);
				}
			}
		});

		return convertView;
	}

	private class Holder {
		private TextView tvName, tvPhone, tvArea, tvLetter;
		private View lineLetter;
		private ImageView btCallItem;
	}

}

/*
 * Binds call-log entries to list rows, shown as a name or number, area, call count, call type icon
 * and relative time. Each row also has an expandable action panel. A row's expanded state is kept
 * on its CallLogInfo so it survives view recycling. Tapping the row copies the entry into Common's
 * call fields and then picks a calling route from the "call_way" preference. Panel actions add a
 * contact, send an invite, delete matching call-log rows, or collapse the panel.
 */
package com.evmelin.lcgg.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evmelin.lcgg.R;
import com.evmelin.lcgg.UI.activity.CallingActivity;
import com.evmelin.lcgg.UI.activity.InviteActivity;
import com.evmelin.lcgg.UI.activity.SelectCallActivity;
import com.evmelin.lcgg.mode.CallLogInfo;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.Preferences;
import com.evmelin.lcgg.tools.SipCallHelp;

import java.util.ArrayList;

public class CallLogAdapter extends BaseAdapter {
	private ArrayList<CallLogInfo> mList;
	private Activity mContext;

	public CallLogAdapter(Activity context, ArrayList<CallLogInfo> list) {
		this.mContext = context;
		this.mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Uses the holder pattern: views are looked up once at inflation and kept in the row's tag for
	 * reuse.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_calllog, null);
			holder.tvCallName = (TextView) convertView.findViewById(R.id.tv_call_name);
			holder.tvCallPhone = (TextView) convertView.findViewById(R.id.tv_call_phone);
			holder.tvCallAera = (TextView) convertView.findViewById(R.id.tv_call_area);
			holder.tvCallCount = (TextView) convertView.findViewById(R.id.tv_call_count);
			holder.ivCallType = (ImageView) convertView.findViewById(R.id.iv_call_type);
			holder.rlytItem = convertView.findViewById(R.id.rlyt_item);
			holder.ivCall = (ImageView) convertView.findViewById(R.id.iv_call);
			holder.lytItem = convertView.findViewById(R.id.lyt_item);
			holder.tvCallTime = (TextView) convertView.findViewById(R.id.tv_call_time);
			holder.tvAddItem = (TextView) convertView.findViewById(R.id.tv_add_item);
			holder.tvDelItem = (TextView) convertView.findViewById(R.id.tv_del_item);
			holder.tvInviteItem = (TextView) convertView.findViewById(R.id.tv_invite_item);
			holder.tvReturnItem = (TextView) convertView.findViewById(R.id.tv_return_item);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final CallLogInfo info = mList.get(position);
		// A row with no name shows the phone number in the name slot instead.
		if (info.getName() == null || info.getName().length() == 0) {
			holder.tvCallName.setText(info.getPhone1());
		} else {
			holder.tvCallName.setText(info.getName());
		}
		holder.tvCallPhone.setText(info.getPhone1());
		// The add-contact action is shown only for entries without a name.
		if (TextUtils.isEmpty(info.getName()) || info.getName().length() <= 0) {
			holder.tvAddItem.setVisibility(View.VISIBLE);
		} else {
			holder.tvAddItem.setVisibility(View.GONE);
		}
		holder.tvCallAera.setText(info.getPhoneAera());
		// The count is shown only for repeated calls; a count of 3 becomes "(3)", while 1 or 0
		// clears the text left by a recycled row.
		if (info.getCallCount() > 1) {
			holder.tvCallCount.setText("(" + info.getCallCount() + ")");
		} else {
			holder.tvCallCount.setText("");
		}
		// Other call types show no icon, rather than the one the recycled row last showed.
		if (info.getCallLogType() == CallLog.Calls.INCOMING_TYPE) {
			holder.ivCallType.setImageResource(R.drawable.ic_call_in);
		} else if (info.getCallLogType() == CallLog.Calls.OUTGOING_TYPE) {
			holder.ivCallType.setImageResource(R.drawable.ic_call_out);
		} else if (info.getCallLogType() == CallLog.Calls.MISSED_TYPE) {
			holder.ivCallType.setImageResource(R.drawable.ic_call_mis);
		} else {
			holder.ivCallType.setImageDrawable(null);
		}

		if (info.getCalltime() != null) {
			// The stored call time is parsed as epoch milliseconds, and non-numeric text makes
			// Long.parseLong throw NumberFormatException.
			Long longDate = Long.parseLong(info.getCalltime());
			try {
				// Gives a relative phrase at minute resolution, such as an abbreviated "5 min.
				// ago", measured against the current clock.
				CharSequence date = DateUtils.getRelativeTimeSpanString(longDate.longValue(), System.currentTimeMillis(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
				holder.tvCallTime.setText(date);	
			} catch (Resources.NotFoundException e) {
			}
			
		}
		
		// Visibility is restored from the entry rather than the recycled view, so the panel state
		// follows the data.
		if(info.isShow()) {
			holder.lytItem.setVisibility(View.VISIBLE);
		} else {
			holder.lytItem.setVisibility(View.GONE);
		}
		holder.rlytItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The call screens read the number, area and name from these Common fields, so
				// they are set before any route is chosen.
				Common.mCallPhone = info.getPhone1();
				Common.mCallAera = info.getPhoneAera();
				Common.mCallName = info.getName();
				Preferences pref = new Preferences(mContext);
				String type = pref.getPreferenceStringValue("call_way");
				// "0" opens CallingActivity with a slide transition, "1" places a SIP call, and
				// "2" uses SIP only on Wi-Fi and CallingActivity otherwise. Any other value opens
				// SelectCallActivity.
				if (type.equals("0")) {
					Intent intent = new Intent(mContext, CallingActivity.class);
					mContext.startActivity(intent);
					mContext.overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_left2right);
				} else if (type.equals("1")) {
					SipCallHelp.placeCallWithOption(null, mContext, info.getPhone1());
				} else if (type.equals("2")) {
					if (Common.checkWIFI(mContext)) {
						SipCallHelp.placeCallWithOption(null, mContext, info.getPhone1());
					} else {
						Intent intent = new Intent(mContext, CallingActivity.class);
						mContext.startActivity(intent);
						mContext.overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_left2right);
					}
				} else {
					Intent intent = new Intent(mContext, SelectCallActivity.class);
					mContext.startActivity(intent);
				}
			}
		});
		
		// The tag carries this row's panel, so the shared listener toggles the right panel even
		// after the row is recycled.
		holder.ivCall.setTag(holder.lytItem);
		holder.ivCall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View view = (View) v.getTag();
				// isShown is also false when an ancestor is hidden, and in that case a tap makes
				// the panel visible.
				if(view.isShown()) {
					view.setVisibility(View.GONE);
					info.setShow(false);
				} else {
					view.setVisibility(View.VISIBLE);
					info.setShow(true);
				}
				
			}
		});
		
		
		
		holder.tvAddItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				intent.putExtra("phone", info.getPhone1());
				mContext.startActivity(intent);
			}
		});
		holder.tvInviteItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, InviteActivity.class);
				intent.putExtra("phone", info.getPhone1());
				mContext.startActivity(intent);
			}
		});
		
		holder.tvDelItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean isDel = false;
				// Deletes every call-log row whose number equals getPhone2, not getPhone1; the
				// adapter's list is not changed here. A success toast shows only when at least one
				// row was removed.
				isDel = mContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + "=?",
						new String[] { info.getPhone2() }) > 0 ? true : false;
				if (isDel)
					Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
			}
		});
		
		holder.tvReturnItem.setTag(holder.lytItem);
		holder.tvReturnItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Collapses the panel carried in the tag and records that on the entry so
				// rebinding keeps it closed.
				View vx = (View) v.getTag();
				vx.setVisibility(View.GONE);
				info.setShow(false);
			}
		});
		
		return convertView;
	}

	private class Holder {
		private TextView tvCallName, tvCallPhone, tvCallAera, tvCallCount, tvCallTime, tvAddItem, tvDelItem,
				tvInviteItem, tvReturnItem;
		private ImageView ivCallType, ivCall;
		private View rlytItem;
		private View lytItem;
	}

}

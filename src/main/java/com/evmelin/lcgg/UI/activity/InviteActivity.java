/*
 * Sends an invitation text message to a phone number. The number starts from the "phone" intent
 * extra and can be typed, or replaced by one picked from contacts: the picker uses request code 1
 * and is resolved in onActivityResult through getPhoneByContactId. initView builds the message
 * text from two string resources. sendSMS sends it through SmsManager, splitting long messages,
 * and registers mSmsRet to toast when the sent broadcast reports RESULT_OK. mSmsRetFlag records
 * that registration so that onDestroy unregisters only if it happened.
 */
package com.evmelin.lcgg.UI.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evmelin.lcgg.R;

import java.util.List;

public class InviteActivity extends Activity implements View.OnClickListener{

	private EditText metRecomNums;
	private TextView mtvInviteMsg;
	private ImageView mivAddRecom;
	private Button mbtnInvite;
	/**
	 * Caller-supplied number shown in the input field; if the extra is absent it is null, and
	 * setText(null) leaves the field empty.
	 */
	private String phone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);
		
		Intent intent = getIntent();
		phone = intent.getStringExtra("phone");
		
		initView();
	}
	
	/**
	 * Becomes true once sendSMS registers mSmsRet. unregisterReceiver throws
	 * IllegalArgumentException for a receiver that was never registered, hence the guard in
	 * onDestroy.
	 */
	private boolean mSmsRetFlag = false;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSmsRetFlag) {
			unregisterReceiver(mSmsRet);
		}
	}

	private void initView() {
		((TextView)findViewById(R.id.tv_title)).setText("邀请好友");
		((ImageView)findViewById(R.id.iv_title_left)).setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);
		
		metRecomNums = (EditText)findViewById(R.id.recomNums);
		mtvInviteMsg = (TextView)findViewById(R.id.tv_invitemsg);
		
		mivAddRecom = (ImageView)findViewById(R.id.btnAddReocm);
		mivAddRecom.setOnClickListener(this);
		
		mbtnInvite = (Button)findViewById(R.id.bt_invite);
		mbtnInvite.setOnClickListener(this);
		
		String app_name = getString(R.string.app_name);
		String app_name_py = getString(R.string.app_name_py);
		
		// This text, built from the app_name and app_name_py resources, is read back in sendSMS
		// and sent as the message body.
		mtvInviteMsg.setText("hi,我正在使用【"+app_name+"】免费打电话,推荐你用一下。下载地址http://203.0.113.10/wap/index.php?agent_name="+app_name_py);
		
		metRecomNums.setText(phone);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_invite:
			sendSMS();
			break;
		case R.id.btnAddReocm:
			// Opens the system contact picker; the chosen contact returns to onActivityResult
			// under request code 1.
			Intent in  = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(in, 1);
			break;
		case R.id.iv_title_left:
			finish();
			break;
		}
	}
	
	/**
	 * Queries the phone data rows whose CONTACT_ID equals the given id and returns the NUMBER of
	 * the first row, or null when the contact has no phone number. The cursor is closed before
	 * returning.
	 */
	private String getPhoneByContactId(String contactId) {
        Cursor cursor = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID+"="+contactId,
                null,null);
        String phone = null;
        if (cursor.moveToFirst()) {
            phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }
        cursor.close();
        return phone;
    }
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode ,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick is handled, so a cancelled picker leaves the field unchanged. The
		// contact id is the last path segment of the returned contact URI; for example, a URI
		// ending in /42 gives "42".
		if (resultCode==RESULT_OK) {
			switch (requestCode) {
			case 1:
				Uri uri = data.getData();
				String contactId = uri.getLastPathSegment();
				metRecomNums.setText(getPhoneByContactId(contactId));
				break;
			}
		}
	}

	private void sendSMS() {
		// Blank or whitespace-only input stops here with a toast, and nothing is sent.
		if (metRecomNums.getText().toString().trim().length() == 0) {
			Toast.makeText(this, "请输入要推荐的号码", Toast.LENGTH_SHORT).show();
		} else {
			SmsManager smsManager = SmsManager.getDefault();
			Intent sentIntent = new Intent("SENT_SMS_ACTION");
			// Both PendingIntents use request code 0 with their own action strings. Only
			// SENT_SMS_ACTION has a receiver here, so delivery reports produce no feedback.
			PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
					sentIntent, 0);
			Intent deliverIntent = new Intent("DELIVERED_SMS_ACTION");
			PendingIntent deliverPI = PendingIntent.getBroadcast(this, 0,
					deliverIntent, 0);

			registerReceiver(mSmsRet, new IntentFilter("SENT_SMS_ACTION"));
			mSmsRetFlag = true;

			String messageText = mtvInviteMsg.getText().toString();
			String phoneNumber = metRecomNums.getText().toString();
			// 超过70字的短信拆分后逐条发送
			if (messageText.length() > 70) {
				// Each part returned by divideMessage goes out as a separate send with the same
				// PendingIntents, and each part shows its own "sending" toast.
				List<String> msgList = smsManager.divideMessage(messageText);
				for (String str : msgList) {
					Toast.makeText(getBaseContext(), "正在发送...",
							Toast.LENGTH_SHORT).show();
					smsManager.sendTextMessage(phoneNumber, null, str, sentPI,
							deliverPI);
				}
			} else {
				smsManager.sendTextMessage(phoneNumber, null, messageText,
						sentPI, deliverPI);
			}
		}
	}

	private BroadcastReceiver mSmsRet = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only RESULT_OK gives feedback; failure result codes from the sent broadcast show
			// nothing.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				Toast.makeText(InviteActivity.this, "发送成功", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};
	
	/**
	 * Hands the trimmed number and the message to the system SMS app through an ACTION_SENDTO
	 * smsto: URI with an sms_body extra, instead of sending directly.
	 */
	private void sendSMSFromSystem(){
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + metRecomNums.getText().toString().trim()));
		intent.putExtra("sms_body",mtvInviteMsg.getText().toString());
		startActivity(intent);
	}
}

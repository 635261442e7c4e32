/*
 * A dialog without a title bar, built by CustomDialog.Builder. The setters store the title,
 * message, button texts and listeners, and create inflates dialog_custom, fills it in and wires
 * both buttons. Each button calls its listener with the dialog and BUTTON_POSITIVE or
 * BUTTON_NEGATIVE; dismissing the dialog is left to the listener.
 */
package com.evmelin.lcgg.UI.dilog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evmelin.lcgg.R;

/**
 * 自定义提示框：标题、内容、确定和取消两个按钮
 * */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context mContext;
		private String mTitle;
		private String mMessage;
		private String mPositiveText;
		private String mNegativeText;
		private DialogInterface.OnClickListener mPositiveListener;
		private DialogInterface.OnClickListener mNegativeListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(mContext);
			// Has to come before setContentView, because a window feature can't be requested once
			// content is set.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_custom, null);
			((TextView) layout.findViewById(R.id.dialog_title)).setText(mTitle);
			((TextView) layout.findViewById(R.id.dialog_message)).setText(mMessage);
			bindButton((Button) layout.findViewById(R.id.dialog_positive), mPositiveText,
					mPositiveListener, dialog, DialogInterface.BUTTON_POSITIVE);
			bindButton((Button) layout.findViewById(R.id.dialog_negative), mNegativeText,
					mNegativeListener, dialog, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * A null listener leaves the button clickable but doing nothing; the listener is captured
		 * here, so later setter calls don't affect a dialog that is already created.
		 */
		private void bindButton(Button button, String text,
				final DialogInterface.OnClickListener listener, final CustomDialog dialog,
				final int which) {
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onClick(dialog, which);
				}
			});
		}
	}
}

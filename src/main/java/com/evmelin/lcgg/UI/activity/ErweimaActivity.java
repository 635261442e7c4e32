/*
 * Shows the user's phone number and a 400 by 400 QR code of the download link built from
 * Common.mUrl and the app_name_py string. createQRCode turns the ZXing bit matrix into a bitmap;
 * if encoding throws, the image view is left without one.
 */
package com.evmelin.lcgg.UI.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmelin.lcgg.R;
import com.evmelin.lcgg.tools.Common;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 我的名片：号码和下载地址的二维码
 */
public class ErweimaActivity extends Activity implements View.OnClickListener {

	/**
	 * Width and height in pixels requested from the encoder.
	 */
	private static final int QR_SIZE = 400;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_erweima);

		((TextView) findViewById(R.id.tv_title)).setText("我的名片");
		((ImageView) findViewById(R.id.iv_title_left))
				.setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);

		((TextView) findViewById(R.id.tv_phone)).setText(Common.myPhone);

		// the same download link InviteActivity sends
		String url = Common.mUrl + "wap/index.php?agent_name=" + getString(R.string.app_name_py);
		try {
			((ImageView) findViewById(R.id.iv_erweima)).setImageBitmap(createQRCode(url));
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	private Bitmap createQRCode(String text) throws WriterException {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// Row-major buffer: pixel (x, y) sits at y * width + x, which is the layout setPixels
		// reads with a stride of width.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		// ARGB_8888 holds the opaque black and white ints exactly as written into pixels.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_left:
			finish();
			break;
		}
	}
}

/*
 * Sets up process-wide state once at app start: a static reference to the application, screen size
 * and a storage root written into Common, a call widget inflated without a parent, and a list of
 * phone contacts. The contact list is filled asynchronously. onCreate posts a delayed task on the
 * main-thread Handler, that task starts a ContactsContract Phone query through the
 * AsyncQueryHandler, and onQueryComplete rebuilds mContactInfoList from the cursor. Until that
 * callback runs, the list exists but is empty.
 */
package com.evmelin.lcgg;

import android.app.Application;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import com.evmelin.lcgg.mode.ContactInfo;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.Log;
import com.evmelin.lcgg.tools.Utils;

import java.util.ArrayList;

public class MyApplication extends Application {
    /**
     * Assigned in onCreate, so getInstance returns null if it is called before the application has
     * been created.
     */
    public static MyApplication mInstance = null;
    public static final String DIAL_CALL_BAR_TAG = "DialCallBar";
    public static final String IN_COMING_CALLING_ACTION = "com.common.in.coming.calling.action";
    /**
     * Its contents are replaced only when a query returns at least one row; a null or empty result
     * keeps the previous contents.
     */
    public ArrayList<ContactInfo> mContactInfoList;
    private Handler mHandler;
    private AsyncQueryHandler mAsyncQueryHandler;
    public View mCallPhoneWidget;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        mHandler = new Handler();

        mContactInfoList = new ArrayList<ContactInfo>();

        // Must exist before startQueryContactInfos, whose delayed task calls startQuery on it. Its
        // callbacks come back on the main thread that created it.
        mAsyncQueryHandler = new MyAsyncQueryHanlder(this.getContentResolver());
        // The delay is in milliseconds, so the query starts about 80 ms after onCreate.
        startQueryContactInfos(80);

        DisplayMetrics dm = this.getApplicationContext().getResources().getDisplayMetrics();
        Common.mHeightPixels = dm.heightPixels;
        Common.mWidthPixels = dm.widthPixels;
        mCallPhoneWidget = LayoutInflater.from(this).inflate(R.layout.widget_callphone, null);

        // The root directory is picked in this order: an szdh folder on mounted external storage,
        // then the app's own external files directory, then internal storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Common.mRootDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/szdh";
        } else if (this.getExternalFilesDir(null) != null) {
            Common.mRootDirPath = this.getExternalFilesDir(null).getAbsolutePath();
        } else {
            Common.mRootDirPath = this.getFilesDir().getAbsolutePath();
        }
    }

    public static MyApplication getInstance() {
        return mInstance;
    }

    private void startQueryContactInfos(int delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Uri uri = Phone.CONTENT_URI;
                String[] projection = {Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY, Phone.PHOTO_ID, Phone.CONTACT_ID};
                // Token 0 and a null cookie go unused. With no selection every phone row is
                // returned, ordered by the primary sort key under the device's localized
                // collation.
                mAsyncQueryHandler.startQuery(0, null, uri, projection, null, null, Phone.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc");
            }

        }, delay);
    }

    private class MyAsyncQueryHanlder extends AsyncQueryHandler {

        private MyAsyncQueryHanlder(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            // A null or empty cursor leaves the existing list untouched.
            if (cursor != null && cursor.getCount() > 0) {
                mContactInfoList.clear();
                for (int counter = 0; counter < cursor.getCount(); counter++) {
                    cursor.moveToPosition(counter);
                    String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                    if (name == null) {
                        name = "";
                    }
                    String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                    // Numbers shorter than 11 characters, counted before analysePhoneNumber runs,
                    // are dropped; for example 555-1234 (8 characters) is skipped. A contact with
                    // several qualifying numbers yields one entry per number.
                    if (number != null && number.length() >= 11) {
                        number = Utils.analysePhoneNumber(number);

                        ContactInfo contactInfo = new ContactInfo();
                        contactInfo.setName(name);
                        contactInfo.setPhone1(number);
                        contactInfo.setPinYin(Utils.getPinYin(name));
                        mContactInfoList.add(contactInfo);
                    }
                }
                Log.i("MyApplication", "mContactInfoList size = " + mContactInfoList.size(), true);
            }
            // Closed for every non-null cursor, whether or not it had rows.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}

/*
 * On each intent, posts an XML request for dial-waiting advert pictures. Every image listed in the
 * reply is downloaded into the dial image directory, and the list itself is saved as a text file
 * there. A reply whose status is not 1 deletes that file instead. add() only queues the request,
 * so onHandleIntent returns before any reply. Volley then calls the listener on the main thread.
 */
package com.evmelin.lcgg.service;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.FileUtils;
import com.evmelin.lcgg.tools.ImageDownLoader;
import com.evmelin.lcgg.tools.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能:拨号等待时的广告图片读取服务
 */
public class GetImageService extends IntentService {

    public static final String TAG = "GetImageService";

    public GetImageService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        request_advert();

    }

    /**
     * 广告读取
     */
    private void request_advert() {

        // A new queue is built for each intent. Clearing its cache keeps an earlier stored reply
        // from being served.
        RequestQueue mRequestQueue = Volley.newRequestQueue(this);
        mRequestQueue.getCache().clear();

        String url = Common.submitQueryPicPath();

        // The request object is null, so the JSON body is replaced by the XML that getBody
        // returns. The content type stays the one JsonObjectRequest sets for JSON.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(TAG, "拨号等待页面广告" + response.toString(), true);
                try {
                    FileUtils fileUtils = new FileUtils();

                    // A reply without a numeric status makes getInt throw. That is caught below,
                    // so the saved list is neither rewritten nor deleted.
                    if (response != null && response.getInt("status") == 1) {
                        JSONArray dataJsonArray = response.getJSONArray("data");

                        for (int i = 0; i < dataJsonArray.length(); i++) {

                            // Each entry of data must have an "img" string, or the loop stops with
                            // a JSONException and the list file is not saved. This local hides the
                            // outer url.
                            String url = dataJsonArray.getJSONObject(i).getString("img");

                            // A new downloader is made for each image, all writing to the same
                            // directory.
                            ImageDownLoader imageDownLoader = new ImageDownLoader(GetImageService.this);
                            imageDownLoader.downloadImage(Common.getDialImageDirPath(), url);
                        }
                        //保存图片列表文件
                        fileUtils.saveTxtFile(Common.getDialImageDirPath(), Common.mCallWaitTxtFileName, dataJsonArray.toString());
                    } else {
                        // Any status other than 1 removes the saved list, so no earlier picture
                        // list stays on disk.
                        fileUtils.deleteFile(Common.getDialImageDirPath(), Common.mCallWaitTxtFileName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            // Network errors are ignored, and whatever list file already exists is kept as it is.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public byte[] getBody() {
                StringBuilder sb = new StringBuilder();
                // Values are concatenated without XML escaping. A null mInfoId or myPhone is
                // written as the text "null".
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                sb.append("<data>");
                sb.append("<type>dial_waiting_pic</type>");
                sb.append("<uid>" + Common.mInfoId + "</uid>");
                sb.append("<phone>" + Common.myPhone + "</phone>");
                sb.append("</data>");

                byte[] b_body = null;
                try {
                    // UTF-8 is always supported, so the fallback to the platform charset is only
                    // defensive.
                    b_body = sb.toString().getBytes("utf-8");
                } catch (Exception e) {
                    b_body = sb.toString().getBytes();
                }
                return b_body;
            }
        };

        mRequestQueue.add(request);
    }

}

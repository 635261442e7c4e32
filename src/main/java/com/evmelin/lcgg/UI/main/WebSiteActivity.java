/*
 * A fragment that shows one website banner image and opens the linked page when it is tapped. It
 * first draws the banner from a JSON array cached in a local text file, then asks the server for a
 * new list; a successful reply is drawn the same way and overwrites the cache. Only the first
 * array entry is used: its "img" value is passed to the image downloader and its "url" value
 * becomes the tap target.
 */
package com.evmelin.lcgg.UI.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evmelin.lcgg.R;
import com.evmelin.lcgg.UI.activity.OpenUrlActivity;
import com.evmelin.lcgg.request.RequestTask;
import com.evmelin.lcgg.request.RequestTaskInterface;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.FileUtils;
import com.evmelin.lcgg.tools.ImageDownLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebSiteActivity extends Fragment{

	private ImageView  mImageView;
	private ImageDownLoader mImageDownLoader;
	private FileUtils mFileUtils;
	private View mView;
	/**
	 * Link for the banner tap; stays null, so taps do nothing, until an entry with a non-empty
	 * "img" has been read.
	 */
	private String mUrl;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mImageDownLoader = new ImageDownLoader(getActivity());
		mFileUtils = new FileUtils();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// The view is kept across view recreations and detached from any earlier parent before
		// being returned again.
		if (mView == null) 
		{
			mView = inflater.inflate(R.layout.activity_web_site, container,
					false);
		} 
		else if (mView.getParent() != null)
		{
			ViewGroup vp = (ViewGroup) mView.getParent();
			vp.removeView(mView);
		}
		
		return mView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The image view, its click listener and the cached draw are set up only once per fragment
		// instance, but the server request is sent on every onActivityCreated.
		if(mImageView == null)
		{
			mImageView = (ImageView)getActivity().findViewById(R.id.iv_web);
			mImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					if(mUrl != null)
					{
						Intent intent = new Intent(getActivity(),
								OpenUrlActivity.class);
						intent.putExtra("title", "官网");
						intent.putExtra("url",mUrl);
						startActivity(intent);
						return;
					}
				}
			});
			// show the cached picture first, then refresh it from the server
			getlbAdsFromLocal(null);
		}
		request_web();
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	@Override
	public void onDetach() {
		super.onDetach();
	}
	private void request_web()
	{
		
		String url = Common.submitQueryPicPath();
		String params = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><type>website_pic</type><uid>"+ Common.mInfoId+ "</uid><phone>"+ Common.myPhone+ "</phone></data>";
		// Only a non-null reply with "status" equal to 1 is used; its "data" array is drawn and
		// then cached. Anything else, including invalid JSON, leaves the current banner.
		RequestTask task = new RequestTask(new RequestTaskInterface() 
		{
			@Override
			public void postExecute(String paramString)
			{
				if(paramString != null)
				{
					try
					{
						JSONObject jsonObject = new JSONObject(paramString);
						int status = jsonObject.getInt("status");
						if(status == 1)
						{
							JSONArray dataArr = jsonObject.getJSONArray("data");
							getlbAdsFromLocal(dataArr);
						}
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			}
		},url,params, "POST", getActivity());
		
		task.execute();
	}
	/**
	 * A null argument means "read the cache"; with no cached file the method returns at once. A
	 * cache that cannot be parsed leaves jsonArr null, so the draw below throws and is caught, and
	 * nothing is saved.
	 */
	private void getlbAdsFromLocal(JSONArray dataArr)
	{
		JSONArray jsonArr = null;
		if(dataArr == null)
		{
			try 
			{
				String temp = mFileUtils.readTxt(Common.getDialImageDirPath(), Common.mWebsiteTxtFileName);
				if(temp == null)
				{
					return;
				}
				jsonArr = new JSONArray(temp);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			jsonArr = dataArr;
		}
		
		try
		{
			// An empty array also makes this throw; the banner is left as it is, but the empty
			// array is still saved below when it came from the server.
			JSONObject jsonObject = jsonArr.getJSONObject(0);
			String img = jsonObject.getString("img");
			if(!img.equals(""))
			{
				mUrl = jsonObject.getString("url");
				
				final Bitmap bitmap = mImageDownLoader.downloadImage(Common.getDialImageDirPath(),img,new ImageDownLoader.onImageLoaderListener()
				{
					@Override
					public void onImageLoader(Bitmap bitmap, String url)
					{
						Drawable background = new BitmapDrawable(mImageView.getResources(), bitmap);
		    			mImageView.setBackgroundDrawable(background);
					}
				});
				// A non-null return is drawn at once; the listener above draws a bitmap delivered
				// later through the callback.
				if(bitmap != null)
				{
					Drawable background = new BitmapDrawable(mImageView.getResources(), bitmap);
	    			mImageView.setBackgroundDrawable(background);
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		// The cache is written only from server data, never back from what was just read from the
		// file.
		if(dataArr != null)
		{
			try
			{
				mFileUtils.saveTxtFile(Common.getDialImageDirPath(), Common.mWebsiteTxtFileName, jsonArr.toString());
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
}

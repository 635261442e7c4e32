/*
 * Process-wide mutable static state: the server address, agent and version values, names of cached
 * text files, the storage root, the signed-in user's data and the screen size. Services read these
 * fields directly, for example in their XML request bodies. Fields with no initial value start as
 * null, 0 or false until other code assigns them. The path methods build each server endpoint by
 * appending a fixed path to mUrl when called, so a change to mUrl affects every later URL.
 */
package com.evmelin.lcgg.tools;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class Common {
	// 是否显示注册，true显示
	public static boolean isShowRegister = false;
	// 是否显示短信验证
	public static boolean isShowSmsVerification = false;

	/**
	 * Every endpoint method below starts with this prefix.
	 */
	public static String mUrl    = "http://203.0.113.10/";
	public static String mIP     = "203.0.113.10";
	public static String mSipPort     = "5189";
	public static String mApkName = "kxl.apk";

    public static String mAgentId  = "1160";
    public static String mAgentName = "";
    public static String mAgentThirdId = "";
    public static String mVersionCode = "10";
	
	public static String mTxtFileName     = "info";
	public static String mCommendTxtFileName     = "commend_info";
	public static String mProductTxtFileName     = "product_info";
	/**
	 * GetImageService saves the downloaded picture list under this name in the dial image
	 * directory.
	 */
	public static String mCallWaitTxtFileName     = "callwait_info";
	/**
	 * SysMessageIntentService compares against and saves the last message under this name.
	 */
	public static String mSysMessageTxtFileName     = "sys_info";
	public static String mWebsiteTxtFileName     = "website_info";
	public static String mFindTxtFileName     = "find_info";
	
	/**
	 * This must be set before getDialImageDirPath is used. Otherwise the path becomes
	 * "null/image/dial/".
	 */
	public static String mRootDirPath;
	public static String mDialImagePath  = "/image/dial/";
	public static String mInfoId  = "10";
	
	public static String mUserId;
	public static String myPhone;
	public static String mSipAccout;
	/**
	 * SipCallHelp treats values of 0 or more as a direct account, and negative values other than
	 * -1 as a plugin handler id. It starts at 0.
	 */
	public static long mSipAccountId;
	public static String myPassword;
	public static boolean mShowAutoAnswer;
	public static boolean mIsAutoAnswer;
	
	public static String mCallName;
	public static String mCallPhone;
	public static String mCallAera;
	
	public static int mWidthPixels;
	public static int mHeightPixels;
	
	/**
	 * submitMessageList reads this value each time it is called. For example, 10 produces
	 * "...message.php?type=query&count=10".
	 */
	public static int indexCount = 10;
	
	//***************file*****************//
	public static String getDialImageDirPath() {
		return mRootDirPath + mDialImagePath;
	}
	
	//***************路径*****************//
	public static String submitCallPath() {
		return mUrl + "/szdh/subcalltask.php?";
	}
	
	public static String submitLoginPath() {
		return mUrl + "/szdh/userlogin.php?";
	}
	
	public static String submitRechargPath() {
		return mUrl + "/szdh/addaccount.php?";
	}
	
	public static String submitRechargCarRegisterPath() {
		return mUrl + "/call.php?";
	}
	
	public static String submitFreeRegisterPath() {
		return mUrl + "/szdh/userregister.php?";
	}
	
	public static String submitChangePasswordPath() {
		return mUrl + "/szdh/editpassword.php?";
	}
	
	public static String submitQueryBalancePath() {
		return mUrl + "/szdh/queryaccount.php?";
	}
	
	public static String submitQueryMoreInfoPath() {
		return mUrl + "/szdh/more_info.php?";
	}
	
	public static String submitSignPath() {
		return mUrl + "/szdh/signgetfee.php?";
	}
	
	public static String submitQueryPicPath() {
		return mUrl + "/szdh/pic.php?";
	}
	
	public static String submitQueryTextPath() {
		return mUrl + "/szdh/text.php?";
	}
	
	public static String submitMessageList(){
		return mUrl + "/szdh/message.php?type=query&count="+indexCount;
	}
	
	public static String submitReaderMessage(){
		return mUrl + "/szdh/praise.php?";
	}
	
	public static String submitMessageCount(){
		return mUrl + "/szdh/message.php?type=read";
	}
	
	public static String submitAuthority(){
		// The URL ends with "agentId=", so the caller must append the id value.
		return mUrl + "/szdh/discovery/agentMessages.php?agentId=";
	}
	
	public static String submitUpdatePath() {
		// The URL ends with "version=", so the caller appends the version to check.
		return mUrl + "/wap/update.php?version=";
	}
	
	public static String businessList(){
		return mUrl + "szdh/discovery/business.php?agentId=";
	}
	
	public static String submitDiscovery(){
		return mUrl + "/szdh/discovery/find.php";
	}
	
	public static String getMusic(){
		return mUrl +"/szdh/music.php?action=getCurrentVoice&agent_id=";
	}
	
	/**
	 * Returns true only when Wi-Fi is enabled and has a non-zero IP address. A missing connection
	 * info counts as address 0, so Wi-Fi that is on but not connected returns false.
	 */
	public static boolean checkWIFI(Context pContext) {
		WifiManager mWifiManager = (WifiManager)pContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();

		int ipAddress = mWifiInfo == null ? 0 : mWifiInfo.getIpAddress();

		return mWifiManager.isWifiEnabled() && ipAddress != 0;
	}

}

/*
 * Robolectric tests that drive the whole app through a Host: launch, tap by view id name or
 * visible text, type, and wait, then check the current activity, toasts, dialogs, the event log
 * and the host's server. State is seeded through Preferences and Common fields before or right
 * after launch. Job tests walk the main paths (splash, login, registration, main tabs, update,
 * logout); rule tests check input validation and server refusals. Every test launches a host, and
 * the After method stops it.
 */
package com.evmelin.lcgg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ProgressBar;

import com.evmelin.lcgg.UI.activity.LoginActivity;
import com.evmelin.lcgg.UI.activity.RegisterActivity;
import com.evmelin.lcgg.UI.main.CallLogFragment;
import com.evmelin.lcgg.UI.main.ContactFragment;
import com.evmelin.lcgg.UI.main.DialNewFragment;
import com.evmelin.lcgg.UI.main.FindFragment;
import com.evmelin.lcgg.UI.main.MoreFragment4;
import com.evmelin.lcgg.csipsimple.api.SipProfile;
import com.evmelin.lcgg.request.DownLoadMusic;
import com.evmelin.lcgg.service.SysMessageIntentService;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import stub.host.Host;

/** Launch, log in, register, main screen, update and log out, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	private Host host;

	@After
	public void stop() {
		host.stop();
	}

	/** Launches, lets the splash pass with the app name as agent (the server's switches are that agent's). */
	private void toLogin(String agentName) {
		host = Host.launch();
		// Set after launch but before the wait lets the splash pass, so the splash runs under this
		// agent name.
		Common.mAgentName = agentName;
		host.waitMs(1000);
	}

	private void login(String phone, String pwd) {
		host.type("et_login_phone", phone);
		host.type("et_login_pwd", pwd);
		host.tap("bt_login");
	}

	private String toast() {
		return host.toasts.isEmpty() ? null : host.toasts.get(host.toasts.size() - 1);
	}

	private Preferences prefs() {
		return new Preferences(host.app);
	}

	private int sipAccounts(String[] user) {
		// Reads the SIP account rows through the content provider; when user is given, copies the
		// first row's username, data and registration URI into user[0..2].
		try (Cursor c = host.app.getContentResolver().query(SipProfile.ACCOUNT_URI, null, null, null, null)) {
			if (user != null && c.moveToFirst()) {
				user[0] = c.getString(c.getColumnIndex(SipProfile.FIELD_USERNAME));
				user[1] = c.getString(c.getColumnIndex(SipProfile.FIELD_DATA));
				user[2] = c.getString(c.getColumnIndex(SipProfile.FIELD_REG_URI));
			}
			return c.getCount();
		}
	}

	private boolean shown(int id) {
		View v = host.activity().findViewById(id);
		// isShown also needs every ancestor visible, so a view hidden by its parent counts as not
		// shown.
		return v != null && v.isShown();
	}

	private static File apk() {
		return new File(Environment.getExternalStorageDirectory(), Common.mApkName);
	}

	private boolean installerAsked() {
		for (String e : host.events) {
			// Matches the recorded hand-off of the downloaded file's URI to another app as a VIEW
			// intent with the package-archive type.
			if (e.startsWith("to another app: android.intent.action.VIEW file://" + apk().getPath())
					&& e.contains("type=application/vnd.android.package-archive")) {
				return true;
			}
		}
		return false;
	}

	// ---- jobs ----

	@Test
	public void launchShowsSplashThenLoginWithTheServersRegisterSwitch() {
		host = Host.launch();
		assertTrue(host.activity() instanceof MyLauncherActivity);
		Common.mAgentName = "竹林通讯"; // an agent whose register switch is off
		host.waitMs(1000);
		assertTrue(host.activity() instanceof LoginActivity);
		// Both the view and the stored flag must reflect the server's register switch being off.
		assertFalse(shown(R.id.tv_register));
		assertFalse(prefs().getPreferenceBooleanValue("isShowRegister"));
	}

	@Test
	public void savedLoginGoesStraightToMainAndFetchesTheTone() {
		// Seeded before launch so the launcher finds a saved login.
		Preferences p = new Preferences(RuntimeEnvironment.getApplication());
		p.setPreferenceStringValue("my_phone", "13800000001");
		p.setPreferenceStringValue("my_password", "123456");
		p.setPreferenceStringValue("sip_account", "800001");
		p.setPreferenceStringValue("sip_agent", "1160");
		p.setPreferenceStringValue("sip_agent_third", "0");
		p.setPreferenceStringValue("user_id", "1");
		File tone = new File(DownLoadMusic.getMusicPath());
		// Deleting the tone first shows that the launch itself downloads it.
		tone.delete();
		host = Host.launch();
		// Tests that skip this call get an update dialog after login.
		host.server.setLatestVersion("qingzhu", 10);
		host.waitMs(1000);
		assertTrue(host.activity() instanceof MainActivity);
		assertTrue(tone.length() > 0);
	}

	@Test
	public void loginOpensMainAndIsSaved() {
		toLogin("青竹电话");
		host.server.setLatestVersion("qingzhu", 10);
		login("13800000001", "123456");
		assertTrue(host.activity() instanceof MainActivity);
		assertEquals("13800000001", prefs().getPreferenceStringValue("my_phone"));
		assertEquals("800001", prefs().getPreferenceStringValue("sip_account"));
		assertEquals("1", prefs().getPreferenceStringValue("user_id"));
		// The server's recorded request targets must not carry a regpwd= parameter; their text
		// doubles as the failure message.
		assertFalse(host.server.targets.toString(), host.server.targets.toString().contains("regpwd="));
	}

	@Test
	public void registerWithSmsCode() {
		toLogin("青竹电话");
		host.tap("tv_register");
		assertTrue(host.activity() instanceof RegisterActivity);
		assertTrue(shown(R.id.isVerification));
		host.type("et_register_phone", "13900000001");
		host.tap("bt_verity");
		// Picks the SMS option in the code dialog that bt_verity opened.
		host.tap("短信验证");
		assertEquals("验证码已发送，请注意查收", toast());
		assertFalse(host.activity().findViewById(R.id.bt_verity).isEnabled()); // countdown running
		// The code is read back from the server for this phone.
		host.type("et_verity", host.server.smsCode("13900000001"));
		host.type("et_register_account", "ab+cd&12"); // URL characters are sent as typed
		host.tap("bt_register");
		assertEquals("注册成功", toast());
		assertTrue(host.activity() instanceof LoginActivity);
		// The password reaches the server intact, '+' and '&' included.
		assertEquals("ab+cd&12", host.server.password("13900000001"));
		assertFalse(host.server.targets.toString(), host.server.targets.toString().contains("regpwd="));
	}

	@Test
	public void mainScreenTabsSipAccountUpdateCheckAlarmAndPrefetch() throws Exception {
		toLogin("青竹电话");
		login("13800000001", "123456");
		// the update check: the server's version is newer
		assertEquals(1, host.dialogs().size());
		host.tap("暂不更新");
		FragmentActivity main = (FragmentActivity) host.activity();
		FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
		Class<?>[] fragments = {DialNewFragment.class, CallLogFragment.class, ContactFragment.class, FindFragment.class, MoreFragment4.class};
		// Tapped from last to first, so each tap moves away from the current tab, starting off the
		// default first one.
		for (int i = 4; i >= 0; i--) {
			host.tap("tv_tab_" + (i + 1));
			assertEquals(i, tabs.getCurrentTab());
			assertEquals(fragments[i], main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getClass());
		}
		String[] acct = new String[3];
		assertEquals(1, sipAccounts(acct));
		assertEquals("800001", acct[0]);
		assertEquals("123456", acct[1]);
		// The registration URI points at the local address on Common.mSipPort.
		assertEquals("sip:127.0.0.1:" + Common.mSipPort, acct[2]);
		boolean alarm = false;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Looks for a repeating alarm whose PendingIntent targets SysMessageIntentService with
			// an interval of half an hour or longer.
			alarm |= SysMessageIntentService.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())
					&& a.interval >= AlarmManager.INTERVAL_HALF_HOUR;
		}
		assertTrue(alarm);
		// Image prefetch shows up as a GetImageService start, and its saved list file must name
		// wait-1.png.
		assertTrue(host.events.contains("service GetImageService"));
		File list = new File(Common.getDialImageDirPath(), Common.mCallWaitTxtFileName);
		assertTrue(new String(Files.readAllBytes(list.toPath()), "UTF-8").contains("wait-1.png"));
	}

	@Test
	public void updateOnStartDownloadsWithProgressAndOpensTheInstaller() {
		// The old file is removed so the length check proves a fresh download.
		apk().delete();
		toLogin("青竹电话");
		login("13800000001", "123456");
		// Accepts the update offered after login, which starts the download with a progress
		// dialog.
		host.tap("更新");
		Dialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// The bar reached 100 and the dialog was dismissed once the download ended.
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progressBar1)).getProgress());
		assertFalse(progress.isShowing());
		assertTrue(apk().length() > 0);
		assertTrue(installerAsked());
	}

	@Test
	public void logoutRemovesSipAccountsAndReturnsToLogin() {
		toLogin("青竹电话");
		host.server.setLatestVersion("qingzhu", 10);
		login("13800000001", "123456");
		assertEquals(1, sipAccounts(null));
		host.tap("tv_tab_5");
		host.tap("rlyt_exit");
		assertTrue(host.activity() instanceof LoginActivity);
		// Logout must destroy the main activity, not just cover it.
		assertTrue(MainActivity.getInstance().isDestroyed());
		// Both the SIP rows and the saved phone are cleared.
		assertEquals(0, sipAccounts(null));
		assertNull(prefs().getPreferenceStringValue("my_phone"));
	}

	// ---- rules ----

	@Test
	public void loginChecksAndServerAnswers() {
		toLogin("青竹电话");
		// Each row holds phone, password and expected toast. The first three fail local checks
		// (empty, not starting with 1, password under six characters); the rest are server answers
		// for an unregistered phone, a wrong password and an account bound to another agent.
		String[][] cases = {
				{"", "123456", "请输入正确的手机号码"},
				{"23800000001", "123456", "请输入正确的手机号码"},
				{"13800000001", "12345", "密码至少设置6位"},
				{"13900000009", "123456", "此用户未注册"},
				{"13800000001", "654321", "密码错误"},
				{"13800000003", "123456", "此账号在其他代理商登录"}, // an agent other than the app's
		};
		for (String[] c : cases) {
			login(c[0], c[1]);
			// The phone is the failure message; after each case the screen stays on login with no
			// dialog.
			assertEquals(c[0], c[2], toast());
			assertTrue(host.activity() instanceof LoginActivity);
			assertTrue(host.dialogs().isEmpty());
		}
		// No failed attempt may save the phone.
		assertNull(prefs().getPreferenceStringValue("my_phone"));
	}

	@Test
	public void registerWithoutCodeCheckAndServerAnswers() {
		toLogin("青竹商旅"); // register on, code check off
		host.tap("tv_register");
		assertFalse(shown(R.id.isVerification));
		// An empty phone is rejected before the password is looked at.
		host.tap("bt_register");
		assertEquals("请输入正确的手机号码", toast());
		host.type("et_register_phone", "13800000001");
		host.type("et_register_account", "12345");
		host.tap("bt_register");
		assertEquals("密码至少设置6位", toast());
		host.type("et_register_account", "123456");
		host.tap("bt_register");
		assertEquals("用户已经注册，请直接的登录", toast());
		// An unknown agent name makes the server refuse a phone that is otherwise new.
		Common.mAgentName = "无此代理";
		host.type("et_register_phone", "13900000003");
		host.tap("bt_register");
		assertEquals("注册失败,代理商错误", toast());
		assertTrue(host.activity() instanceof RegisterActivity);
		assertNull(host.server.password("13900000003"));
	}

	@Test
	public void registerVoiceCodeAndWrongCodeRefused() {
		toLogin("青竹电话");
		host.tap("tv_register");
		// Ten digits fail the phone check, so no code dialog opens.
		host.type("et_register_phone", "1390000000");
		host.tap("bt_verity");
		assertEquals("请输入正确的手机号码", toast());
		assertTrue(host.dialogs().isEmpty());
		host.type("et_register_phone", "13900000002");
		host.tap("bt_verity");
		host.tap("语音验证");
		assertEquals("语音验证码已发出，请注意接听", toast());
		String code = host.server.smsCode("13900000002");
		// The server's printed log shows the code went out by voice.
		assertTrue(host.server.printed.contains("voice code " + code + " to 13900000002"));
		// Types a code that surely differs from the real one.
		host.type("et_verity", code.equals("0000") ? "0001" : "0000");
		host.type("et_register_account", "123456");
		host.tap("bt_register");
		assertEquals("验证码错误", toast());
		assertTrue(host.activity() instanceof RegisterActivity);
		assertNull(host.server.password("13900000002"));
	}

	@Test
	public void updateNotSignedLikeTheAppIsRefused() {
		apk().delete();
		toLogin("青竹电话");
		login("13800000001", "123456");
		host.tap("暂不更新");
		host.tap("tv_tab_5");
		// Opened from the More tab this time, after declining the offer shown at login.
		host.tap("rlyt_update");
		host.tap("更新");
		assertEquals("更新失败", toast());
		assertTrue(apk().length() > 0); // downloaded, then refused by the signature check
		assertFalse(installerAsked());
	}
}

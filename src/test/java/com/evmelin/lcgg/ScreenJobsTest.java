/*
 * Drives the Discover and Me tabs and the screens they open through the stub Host against the stub
 * operator server. It checks the activity on top, view text, web view URLs, toasts, server state
 * and stored preferences. Each test starts from a fresh launch with user 13800000001 logged in by
 * logIn, and ends with stop. The paged lists share one XListView: rows leaves out its header and
 * footer, hasMore scrolls to the end and looks for the visible load-more text, and loadMore
 * asserts that text is there before tapping it.
 */
package com.evmelin.lcgg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evmelin.lcgg.UI.main.MoreFragment;
import com.evmelin.lcgg.csipsimple.service.SipService;
import com.evmelin.lcgg.mode.BusinessInfo;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.Preferences;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.Host;
import stub.server.OperatorServer;

/** Discover, Me and the screens they open, run through the host. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
	/** The system-message poll period: half an hour and up to 100 s of spread. */
	private static final long POLL = AlarmManager.INTERVAL_HALF_HOUR + 100 * 1000;
	private Host host;

	/** User 1 (agent 1160, balance 20.00, 14 unread messages) logs in; no update is offered. */
	@Before
	public void logIn() {
		host = Host.launch();
		host.server.setLatestVersion("qingzhu", 10);
		host.waitMs(1000);
		host.type("et_login_phone", "13800000001");
		host.type("et_login_pwd", "123456");
		host.tap("bt_login");
		// Guards every test: if login fails, no later step runs on the login screen.
		assertEquals("MainActivity", top());
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void discoverListOpensEachTypesScreen() {
		host.tap("tv_tab_4");
		ListView finds = view(R.id.lv_product_list);
		assertEquals(8, finds.getCount());
		// Row 3 built fresh shows its spacer; when its view is reused for row 4 the spacer must be
		// hidden again, so visibility is reset on each bind.
		View row = finds.getAdapter().getView(3, null, finds);
		assertEquals(View.VISIBLE, row.findViewById(R.id.ll_item_height).getVisibility());
		row = finds.getAdapter().getView(4, row, finds); // row 3's view recycled: no spacer
		assertEquals(View.GONE, row.findViewById(R.id.ll_item_height).getVisibility());
		// null marks the entry that hands a tel: CALL to another app instead of opening a screen,
		// so MainActivity stays on top.
		String[] opens = {"BusinessActivity", "AuthorityActivity", "AuthorityActivity", "BusinessActivity", null,
				"CurrencyActivity", "BusinessActivity", "OpenUrlActivity"};
		for (int i = 0; i < opens.length; i++) {
			host.tap("lv_product_list", i);
			if (opens[i] == null) {
				assertEquals("MainActivity", top());
				assertTrue(host.events.contains("to another app: android.intent.action.CALL tel:4008001161"));
				continue;
			}
			assertEquals(opens[i], top());
			// Entry 5 is the life-services grid with four items, and entry 7 a web page for agent
			// 1160.
			if (i == 5) {
				assertEquals("生活服务", text(R.id.tv_title));
				assertEquals(4, this.<GridView>view(R.id.gv_currency).getCount());
				assertTrue(host.screenText().contains("tv_g_item: 话费查询"));
			}
			if (i == 7) {
				assertEquals("企业链接", text(R.id.tv_title));
				// Common.mUrl may end with "/", so the slash is stripped before the path is added,
				// leaving exactly one slash.
				assertEquals(Common.mUrl.replaceAll("/$", "") + "/web/official-1160", loaded());
			}
			host.back();
		}
	}

	@Test
	public void businessesListSearchMorePagesRefresh() {
		host.tap("tv_tab_4");
		host.tap("lv_product_list", 0);
		// The first page holds 12 rows; a search for "超市" leaves 4, and each of the 4 titles
		// contains it.
		assertEquals(12, rows());
		host.type("et_search", "超市");
		host.tap("tv_sreach");
		assertEquals(4, rows());
		ListView lv = view(R.id.xListView);
		for (int i = 0; i < 4; i++) {
			// getItemAtPosition still counts the header, so data row i is at position i + 1.
			assertTrue(((BusinessInfo) lv.getItemAtPosition(i + 1)).getTitle().contains("超市"));
		}
		host.type("et_search", "");
		host.tap("tv_sreach");
		assertEquals(12, rows());
		// An empty search restores 12 rows; load more adds 3, the last at position 15, and
		// pull-to-refresh returns to the first page of 12.
		loadMore();
		assertEquals(15, rows());
		assertEquals("甜心蛋糕", ((BusinessInfo) lv.getItemAtPosition(15)).getTitle());
		host.pull("xListView");
		assertEquals(12, rows());
		// a failed load-more stops its spinner and asks for the same page next time
		int port = host.server.port();
		host.server.stop();
		loadMore();
		assertEquals(12, rows());
		OperatorServer again = OperatorServer.start(port);
		try {
			loadMore();
			assertEquals(15, rows());
		} finally {
			again.stop();
		}
	}

	@Test
	public void officialNewsLoadOnOpeningPullAndMore() {
		host.tap("tv_tab_4");
		host.tap("lv_product_list", 1);
		// News loads 12 items on opening, then 2 more by load more, and refresh returns to 12.
		assertEquals(12, rows());
		assertTrue(host.screenText().contains("青竹电话全新上线"));
		loadMore();
		assertEquals(14, rows());
		host.pull("xListView");
		assertEquals(12, rows());
	}

	@Test
	public void meTabEntriesOpenTheirScreens() {
		host.tap("tv_tab_5");
		// Each pair is an entry id and the activity it must open; the id doubles as the assertion
		// message.
		String[][] opens = {{"rlyt_balance", "MyAccountActivity"}, {"rlyt_recharge", "PayCardActivity"},
				{"rlyt_setpwd", "ChangePasswordActivity"}, {"rlyt_setdial", "DialSetActivity"},
				{"rlyt_recommend", "InviteActivity"}, {"rlyt_mingpian", "ErweimaActivity"}, {"rlyt_new", "SystemActivity"},
				{"rlyt_explain", "ExplainActivity"}, {"rlyt_about", "AbountActivity"}};
		for (String[] o : opens) {
			host.tap(o[0]);
			assertEquals(o[0], o[1], top());
			host.back();
		}
		host.tap("rlyt_website");
		assertEquals("官网", text(R.id.tv_title));
		host.back();
		host.tap("rlyt_flow_recharge");
		assertEquals("流量充值", text(R.id.tv_title));
		// The recharge page loads from the server's base URL.
		assertTrue(loaded(), loaded().startsWith(Common.mUrl));
		host.back();
		host.tap("rlyt_hezuo");
		assertEquals(Common.mUrl.replaceAll("/$", "") + "/web/cooperation-1160", loaded());
		host.back();
		// the hotline from the more-info reply, called free through SIP
		SipService.lastCall = null;
		host.tap("tv_title_right");
		assertEquals("客服电话", text(R.id.tv_diaplay_name));
		host.tap("bt_call_1");
		assertTrue(String.valueOf(SipService.lastCall), String.valueOf(SipService.lastCall).startsWith("sip:4008001160@"));
		// update check: current, then a newer one whose file is not signed like the app
		while (!top().equals("MainActivity")) {
			host.back();
		}
		host.tap("rlyt_update");
		assertEquals("当前是最新版本", lastToast());
		host.server.setLatestVersion("qingzhu", 11);
		host.tap("rlyt_update");
		// The newer version is downloaded but fails, and no package-archive intent is sent, so the
		// file is rejected before being offered.
		host.tap("更新");
		assertEquals("更新失败", lastToast());
		assertFalse(host.events.toString().contains("package-archive"));
		// the older Me screen, still declared: the hotline in its title bar calls
		host.app.startActivity(new Intent(host.app, MoreFragment.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.waitMs(100);
		host.tap("tv_title_right");
		assertEquals("客服电话", text(R.id.tv_diaplay_name));
	}

	@Test
	public void changePasswordChecksAndSaves() {
		host.tap("tv_tab_5");
		host.tap("rlyt_setpwd");
		// Checks run in order: empty old password, empty new password, mismatch, then a wrong old
		// password refused by the server with the password left unchanged.
		host.tap("bt_set");
		assertEquals("原密码不能为空", lastToast());
		// The index picks the nth field named et_clear on the screen.
		host.type("et_clear", 0, "123456");
		host.tap("bt_set");
		assertEquals("新密码不能为空", lastToast());
		host.type("et_clear", 1, "654321");
		host.type("et_clear", 2, "654320");
		host.tap("bt_set");
		assertEquals("两次密码不一致", lastToast());
		host.type("et_clear", 0, "000000");
		host.type("et_clear", 2, "654321");
		host.tap("bt_set");
		assertEquals("修改失败", lastToast());
		assertEquals("123456", host.server.password("13800000001"));
		host.type("et_clear", 0, "123456");
		host.tap("bt_set");
		// On success the screen returns to MainActivity, and both the server and the stored
		// "my_password" hold the new password.
		assertEquals("修改成功", lastToast());
		assertEquals("MainActivity", top());
		assertEquals("654321", host.server.password("13800000001"));
		assertEquals("654321", new Preferences(host.app).getPreferenceStringValue("my_password"));
		// the balance query now goes with the new password
		host.tap("rlyt_balance");
		assertEquals("20.00元", text(R.id.tv_balance));
	}

	@Test
	public void rechargeByCardChecksAndAddsOnce() {
		host.tap("tv_tab_5");
		host.tap("rlyt_recharge");
		EditText phone = field(R.id.et_phonenum);
		// The phone field is prefilled with the logged-in number and disabled.
		assertEquals("13800000001", phone.getText().toString());
		assertFalse(phone.isEnabled());
		// Checks run in order: card number, card PIN, then the server; a wrong PIN leaves 20.00,
		// and the right one lifts it to 50.00, so this card is worth 30.00.
		host.tap("bt_charge");
		assertEquals("请输入卡号", lastToast());
		host.type("et_clear", 1, "100002");
		host.tap("bt_charge");
		assertEquals("请输入卡密", lastToast());
		host.type("et_clear", 2, "222221");
		host.tap("bt_charge");
		assertEquals("充值失败,卡号或卡密不正确", lastToast());
		assertEquals("20.00", host.server.balance("13800000001"));
		host.type("et_clear", 2, "222222");
		host.tap("bt_charge");
		assertEquals("充值成功", lastToast());
		assertEquals("50.00", host.server.balance("13800000001"));
		// the card belongs to agent 1170: noted as the third agent
		assertEquals("1170", new Preferences(host.app).getPreferenceStringValue("sip_agent_third"));
	}

	@Test
	public void balanceShowsNumberAndServerBalance() {
		host.tap("tv_tab_5");
		host.tap("rlyt_balance");
		assertEquals("13800000001", text(R.id.tv_phone));
		assertEquals("20.00元", text(R.id.tv_balance));
	}

	@Test
	public void messagesListPagesAndLeaveTheBadge() {
		// Opening the list reads the first 12 of 14 unread messages, so the server has 2 left and
		// the badge shows 2 on return; loading the last 2 brings it to 0 and hides the badge
		// frame.
		assertEquals("14", text(R.id.tv_message));
		host.tap("iv_title_right");
		assertEquals("MessageAcitivity", top());
		assertEquals(12, rows());
		ListView lv = view(R.id.xListView);
		int[] colours = new int[2];
		// The header count is skipped so that children 0 and 1 of the data rows are compared.
		for (int i = 0; i < 2; i++) { // each row keeps its own colour
			View right = lv.getChildAt(lv.getHeaderViewsCount() + i).findViewById(R.id.ll_right);
			colours[i] = ((GradientDrawable) right.getBackground()).getColor().getDefaultColor();
		}
		assertNotEquals(colours[0], colours[1]);
		assertTrue(host.screenText().contains("欢迎使用"));
		assertEquals(2, host.server.unread("1"));
		host.back();
		assertEquals("2", text(R.id.tv_message));
		host.tap("iv_title_right");
		loadMore();
		assertEquals(14, rows());
		assertEquals(0, host.server.unread("1"));
		host.back();
		assertEquals(View.GONE, host.activity().findViewById(R.id.fl_title_right).getVisibility());
	}

	@Test
	public void systemMessageNotifiesAndOpensTheApp() {
		// Within 6 s a poll posts one notification; opening it shows the full text on
		// SysMsgInterstitial, and notify_app then opens MainActivity.
		host.waitMs(6000);
		assertEquals(1, host.notifications().size());
		assertTrue(host.screenText().contains("notification 0: 青竹电话 | 青竹电话系统升级完成"));
		host.open(0);
		assertEquals("SysMsgInterstitial", top());
		assertEquals("青竹电话系统升级完成，通话更稳定，欢迎使用。", text(R.id.tv_sys_msg));
		host.tap("notify_app");
		assertEquals("MainActivity", top());
	}

	@Test
	public void webPageExplainTextsAboutAndSystemNotice() {
		host.tap("tv_tab_5");
		host.tap("rlyt_website");
		// The site page is the base URL plus "/web/site-1160"; the title-bar left button closes it
		// back to MainActivity.
		assertEquals(Common.mUrl.replaceAll("/$", "") + "/web/site-1160", loaded());
		host.tap("iv_title_left");
		assertEquals("MainActivity", top());
		host.tap("rlyt_explain");
		assertEquals("相关说明", text(R.id.tv_title));
		assertTrue(text(R.id.tv_content).startsWith("1. 回拨呼叫时请保持手机畅通"));
		// Each row holds an entry id, the title its screen must show, and the start of its
		// content; back returns to the explanation list.
		String[][] details = {{"rlyt_chongzi", "充值说明", "购买充值卡后"}, {"rlyt_zifei", "资费说明", "国内通话每分钟0.10元"},
				{"rlyt_help", "帮助中心", "忘记密码请联系客服"}};
		for (String[] d : details) {
			host.tap(d[0]);
			assertEquals(d[1], text(R.id.tv_title));
			assertTrue(d[1], text(R.id.tv_content).startsWith(d[2]));
			host.back();
		}
		host.back();
		host.tap("rlyt_about");
		assertTrue(text(R.id.tv_content).startsWith("青竹电话是一款省钱的网络电话"));
		host.back();
		// The notice screen shows the server's current "systeminfo" text, set just before opening,
		// and it also carries a fees entry.
		host.server.setText("systeminfo", "今晚系统维护");
		host.tap("rlyt_new");
		assertEquals("系统通知", text(R.id.tv_title));
		assertEquals("今晚系统维护", text(R.id.tv_content));
		host.tap("rlyt_zifei");
		assertTrue(text(R.id.tv_content).startsWith("国内通话每分钟0.10元"));
	}

	@Test
	public void businessCardShowsNumberAndQrCode() throws Exception {
		host.tap("tv_tab_5");
		host.tap("rlyt_mingpian");
		assertEquals("13800000001", text(R.id.tv_phone));
		// The card's bitmap is read as ARGB pixels and decoded with ZXing; the QR text must be
		// Common.mUrl followed directly by the wap path and agent name.
		Bitmap b = ((BitmapDrawable) ((ImageView) host.activity().findViewById(R.id.iv_erweima)).getDrawable()).getBitmap();
		int w = b.getWidth(), h = b.getHeight();
		int[] px = new int[w * h];
		b.getPixels(px, 0, w, 0, 0, w, h);
		String qr = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
		assertEquals(Common.mUrl + "wap/index.php?agent_name=qingzhu", qr);
	}

	// ---- rules ----

	@Test
	public void loadMoreFooterOnlyWhileAPageIsFull() {
		host.tap("tv_tab_4");
		host.tap("lv_product_list", 0);
		// The footer shows after a full first page of 12 and goes after a short page; a search
		// with 4 results never shows it, and the news and message lists follow the same rule.
		assertTrue(hasMore());
		loadMore();
		assertFalse(hasMore());
		host.pull("xListView");
		assertTrue(hasMore());
		host.type("et_search", "青竹");
		host.tap("tv_sreach");
		assertEquals(4, rows());
		assertFalse(hasMore());
		host.back();
		host.tap("lv_product_list", 1);
		assertTrue(hasMore());
		loadMore();
		assertFalse(hasMore());
		host.back();
		host.tap("tv_tab_1");
		host.tap("iv_title_right");
		assertTrue(hasMore());
		loadMore();
		assertFalse(hasMore());
	}

	@Test
	public void passwordWithUrlCharactersIsSentAsTyped() {
		host.tap("tv_tab_5");
		// The pairs chain, the second change using the first new password as its old one; "+", "&"
		// and "#" would be changed in a query string, so the server must store exactly what was
		// typed.
		for (String[] c : new String[][] {{"123456", "ab+12&3"}, {"ab+12&3", "cd+45#6"}}) {
			host.tap("rlyt_setpwd");
			host.type("et_clear", 0, c[0]);
			host.type("et_clear", 1, c[1]);
			host.type("et_clear", 2, c[1]);
			host.tap("bt_set");
			assertEquals(c[1], host.server.password("13800000001"));
		}
		host.tap("rlyt_balance");
		assertEquals("20.00元", text(R.id.tv_balance));
		// No request to the password or balance endpoints may carry "pwd=" in its URL.
		for (String target : host.server.targets) { // passwords go in the POST body
			assertFalse(target, target.matches(".*/szdh/(editpassword|queryaccount).*pwd=.*"));
		}
	}

	@Test
	public void cardIsRechargedOnlyOnce() {
		host.tap("tv_tab_5");
		host.tap("rlyt_recharge");
		// This card adds 50.00, raising 20.00 to 70.00; a second use is refused and the balance
		// stays at 70.00.
		host.type("et_clear", 1, "100001");
		host.type("et_clear", 2, "111111");
		host.tap("bt_charge");
		assertEquals("充值成功", lastToast());
		assertEquals("70.00", host.server.balance("13800000001"));
		// the user's own agent's card: no third agent noted
		assertEquals("0", new Preferences(host.app).getPreferenceStringValue("sip_agent_third"));
		host.tap("bt_charge");
		assertEquals("充值失败,卡号或卡密不正确", lastToast());
		assertEquals("70.00", host.server.balance("13800000001"));
	}

	@Test
	public void notificationOnlyForANewSystemText() {
		host.waitMs(6000);
		assertEquals(1, host.notifications().size());
		((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		int polls = polls();
		host.waitMs(POLL);
		assertTrue(polls() > polls);
		assertEquals(0, host.notifications().size());
		host.server.setText("systeminfo", "新版本已上线");
		host.waitMs(POLL);
		assertEquals(1, host.notifications().size());
		assertTrue(host.screenText().contains("notification 0: 青竹电话 | 新版本已上线"));
	}

	// ---- helpers ----

	private String top() {
		return host.activity().getClass().getSimpleName();
	}

	private String text(int id) {
		return ((TextView) host.activity().findViewById(id)).getText().toString();
	}

	private int polls() {
		// Each poll starts SysMessageIntentService once, so this counts polls so far.
		return (int) host.events.stream().filter("service SysMessageIntentService"::equals).count();
	}

	private String lastToast() {
		// Returns null when no toast was shown, so assertEquals fails with a message instead of an
		// index exception.
		return host.toasts.isEmpty() ? null : host.toasts.get(host.toasts.size() - 1);
	}

	private <T extends View> T view(int id) {
		return host.activity().findViewById(id);
	}

	private String loaded() {
		return shadowOf((WebView) host.activity().findViewById(R.id.wv_content)).getLastLoadedUrl();
	}

	private EditText field(int include) {
		// Each include holds its own et_clear, so the lookup is made inside the given include.
		return host.activity().findViewById(include).findViewById(R.id.et_clear);
	}

	/** Rows of the XListView without its header and footer. */
	private int rows() {
		ListView lv = view(R.id.xListView);
		// getItemAtPosition still counts the header, so callers index data rows from 1.
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** Scrolls the XListView to its end; true when the load-more footer shows there. */
	private boolean hasMore() {
		host.scroll("xListView", 99);
		return shown(view(R.id.xListView), "加载更多");
	}

	private static boolean shown(View v, String s) {
		// isShown checks every ancestor, so load-more text inside a hidden footer does not count.
		if (v instanceof TextView && v.isShown() && s.equals(((TextView) v).getText().toString())) {
			return true;
		}
		// A depth-first search that stops at the first visible TextView whose text equals s.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shown(((ViewGroup) v).getChildAt(i), s)) {
				return true;
			}
		}
		return false;
	}

	private void loadMore() {
		assertTrue("no load-more footer", hasMore());
		// Taps the footer by its text.
		host.tap("加载更多");
	}

}

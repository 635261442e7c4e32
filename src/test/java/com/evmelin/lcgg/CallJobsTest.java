/*
 * Drives the dialing side of the app end to end through the stub Host. Each test launches the app
 * against a stub operator server and logs in through the login form. It then taps, holds, types
 * and rings by view id name, and checks the activity on top, view text, toasts, recorded events
 * and the server's printed log. SipService.lastCall and Common.mShowAutoAnswer are static, so
 * setUp resets them before each launch, and tearDown stops the host. The private helpers log in,
 * look up views, dial key by key, toggle dial settings, fake the Wi-Fi state and count events.
 */
package com.evmelin.lcgg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evmelin.lcgg.UI.activity.CallingActivity;
import com.evmelin.lcgg.UI.activity.DialSetActivity;
import com.evmelin.lcgg.UI.activity.InviteActivity;
import com.evmelin.lcgg.UI.activity.MessageAcitivity;
import com.evmelin.lcgg.UI.activity.OpenUrlActivity;
import com.evmelin.lcgg.UI.activity.SelectCallActivity;
import com.evmelin.lcgg.csipsimple.service.SipService;
import com.evmelin.lcgg.mode.ContactInfo;
import com.evmelin.lcgg.tools.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Collections;

import stub.host.Host;

/** Dial pad, calls, call log, contacts, dial settings and invite, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
	/**
	 * The logged-in user's number; every callback assertion expects the server to dial this number
	 * first and the called number second.
	 */
	private static final String ME = "13800000001";
	private Host host;

	@Before
	public void setUp() {
		// A static field outlives a single test in the same JVM, so clearing it keeps a SIP
		// assertion from passing on an earlier test's call.
		SipService.lastCall = null;
		Common.mShowAutoAnswer = false;
		host = Host.launch();
		host.server.setLatestVersion("qingzhu", 1);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private void login(String phone) {
		host.waitMs(1000);
		host.type("et_login_phone", phone);
		host.type("et_login_pwd", "123456");
		host.tap("bt_login");
	}

	/**
	 * The generic return lets a caller assign straight to ViewPager, ListView or ImageView without
	 * a cast; a wrong target type fails with ClassCastException at the assignment.
	 */
	private <T extends View> T view(int id) {
		return host.activity().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * Counts adapter items, not child views, so rows scrolled off screen are counted too.
	 */
	private int rows(int listId) {
		return ((ListView) view(listId)).getAdapter().getCount();
	}

	private void dial(String number) {
		// Each character must have a key whose id name is "iv_dial_" plus that character, so only
		// digits can be dialled this way; bt_dial then places the call by whatever call way is
		// set.
		for (char c : number.toCharArray()) {
			host.tap("iv_dial_" + c);
		}
		host.tap("bt_dial");
	}

	/** Dial settings from the dial pad: taps each entry, then goes back. */
	private void settings(String... ids) {
		host.tap("iv_dial_set");
		// Entries toggle, as dialSettingsAreRemembered shows, so passing an id a second time in a
		// later call switches it back, for example rlyt_autoring turning auto-answer off.
		for (String id : ids) {
			host.tap(id);
		}
		host.back();
	}

	private void wifi(boolean on) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (on) {
			shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {10, 0, 0, 2}));
		}
		shadowOf((WifiManager) host.activity().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	private int count(String event) {
		// Counts exact matches only, so "service MediaPlayService" and "service stopped
		// MediaPlayService" are tallied apart.
		return Collections.frequency(host.events, event);
	}

	// ---- jobs ----

	@Test
	public void dialPadAdsMatchingRowsAndKeyFeedback() {
		// The marquee text comes from the server, so setting it before login is what makes it
		// appear.
		host.server.setText("advertising_word", "拨号广告：每分钟一毛");
		login(ME);
		assertEquals("拨号广告：每分钟一毛", text(R.id.cu_tv_ads_marquee));
		// The first child may no longer be the page on screen, so the shown page is the child
		// whose left edge lies closest to the current scroll offset.
		ViewPager ads = view(R.id.ads_dial_vp); // tap the page shown (the pager turns by itself)
		View shown = ads.getChildAt(0);
		for (int i = 1; i < ads.getChildCount(); i++) {
			if (Math.abs(ads.getChildAt(i).getLeft() - ads.getScrollX()) < Math.abs(shown.getLeft() - ads.getScrollX())) {
				shown = ads.getChildAt(i);
			}
		}
		shown.performClick();
		host.waitMs(100);
		assertTrue(host.activity() instanceof OpenUrlActivity);
		// The url extra must point at the local stub server, on any port, and at one of the three
		// ad pages ad-1 to ad-3.
		assertTrue(host.activity().getIntent().getStringExtra("url").matches("http://127.0.0.1:\\d+/web/ad-[123]"));
		host.back();

		// A number prefix of seven digits already matches two call-log rows, so matching runs on
		// partial input.
		for (char c : "1380000".toCharArray()) {
			host.tap("iv_dial_" + c);
		}
		assertEquals("1380000", text(R.id.tv_call_num));
		assertEquals(2, rows(R.id.lv_meetrecord)); // 张三, 李四 of the call log
		host.tap("iv_dial_del");
		assertEquals("138000", text(R.id.tv_call_num));
		// Holding delete clears the whole number, and bt_dial then drops out of the screen text,
		// so the dial button shows only while a number is entered.
		host.hold("iv_dial_del");
		assertEquals("", text(R.id.et_call_num));
		assertFalse(host.screenText().contains("bt_dial"));
		// The full number narrows the list to one row and one delete widens it back to two, so the
		// match is recomputed from the whole number on every key, not only narrowed.
		for (char c : "13800000002".toCharArray()) {
			host.tap("iv_dial_" + c);
		}
		ListView matches = view(R.id.lv_meetrecord);
		assertEquals(1, matches.getCount()); // 张三
		host.tap("iv_dial_del");
		assertEquals(2, matches.getCount()); // 张三, 李四 again
		// Clears the number so the feedback checks start from an empty pad.
		host.hold("iv_dial_del");
		// key tone and vibration are off by default, on once set
		Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
		// With the default settings a key press leaves no played tone and zero vibration
		// milliseconds.
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		// After these two entries are switched on, one key press plays exactly one tone and
		// vibrates for 120 ms.
		settings("rlyt_video", "rlyt_viber");
		host.tap("iv_dial_7");
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(120, shadowOf(vibrator).getMilliseconds());

		// The badge starts at the server's 14 unread messages; after the message screen is opened
		// and closed, it must equal the server's new unread count for user "1".
		assertEquals("14", text(R.id.tv_message));
		host.tap("iv_title_right");
		assertTrue(host.activity() instanceof MessageAcitivity);
		host.back();
		assertEquals(String.valueOf(host.server.unread("1")), text(R.id.tv_message));
	}

	@Test
	public void dialedCallGoesByTheChosenCallWay() throws Exception {
		login(ME);
		// The SIP target is "sip:" plus the dialled number plus "@", so only the user part is
		// checked, not the host.
		dial("13900000005"); // default: free SIP call
		assertTrue(SipService.lastCall, SipService.lastCall.startsWith("sip:13900000005@"));

		// Callback: the server is asked to dial the user and then the callee, the calling screen
		// opens with a success toast, and the call is written to the system call log as outgoing.
		settings("rlyt_callback");
		dial("13900000006");
		assertTrue(host.activity() instanceof CallingActivity);
		assertEquals("13900000006", text(R.id.tv_call_phone));
		assertTrue(host.toasts.contains("呼叫成功，请稍后"));
		assertTrue(host.server.printed.contains("callback: dial " + ME + " then 13900000006"));
		assertEquals(1, count("service MediaPlayService")); // the waiting tone, and the server's waiting picture
		// The call picture is no longer the built-in call_bj background, so the server's waiting
		// picture replaced it.
		assertTrue(shadowOf(view(R.id.iv_call_img).getBackground()).getCreatedFromResId() != R.drawable.call_bj);
		// DEFAULT_SORT_ORDER lists the newest call first, so the first row is the call just
		// placed.
		Cursor c = host.app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
		c.moveToFirst();
		assertEquals("13900000006", c.getString(c.getColumnIndex(CallLog.Calls.NUMBER)));
		assertEquals(CallLog.Calls.OUTGOING_TYPE, c.getInt(c.getColumnIndex(CallLog.Calls.TYPE)));
		c.close();
		// After 20 s with no ring the calling screen closes on its own and the waiting-tone
		// service is stopped exactly once.
		host.waitMs(20000);
		assertTrue(host.activity() instanceof MainActivity);
		assertEquals(1, count("service stopped MediaPlayService"));

		// Smart way: without Wi-Fi the call goes by callback, and after cancelling, with Wi-Fi the
		// next call goes by SIP and MainActivity stays on top.
		settings("rlyt_zncall"); // smart: callback without Wi-Fi, SIP on Wi-Fi
		wifi(false);
		dial("13900000007");
		assertTrue(host.activity() instanceof CallingActivity);
		host.tap("tv_cancel");
		wifi(true);
		dial("13900000008");
		assertTrue(host.activity() instanceof MainActivity);
		assertTrue(SipService.lastCall.startsWith("sip:13900000008@"));

		// Chooser: each call opens SelectCallActivity with the number; bt_call_1 places a SIP call
		// and bt_call_2 a callback.
		settings("rlyt_sdcall"); // the chooser
		dial("13900000009");
		assertTrue(host.activity() instanceof SelectCallActivity);
		assertEquals("13900000009", text(R.id.tv_diaplay_name));
		host.tap("bt_call_1");
		assertTrue(SipService.lastCall.startsWith("sip:13900000009@"));
		host.back();
		dial("13900000010");
		host.tap("bt_call_2");
		assertTrue(host.activity() instanceof CallingActivity);
		assertTrue(host.server.printed.contains("callback: dial " + ME + " then 13900000010"));
		// Back from the calling screen lands on MainActivity, so the chooser finished itself
		// before the calling screen opened.
		host.back(); // the chooser is gone
		assertTrue(host.activity() instanceof MainActivity);
	}

	@Test
	public void callbackRingClosesTheScreenAndAutoAnswersWhenOn() {
		login(ME);
		settings("rlyt_callback");
		dial("13900000005");
		// While a callback is awaited, a ring from this number closes the calling screen and
		// starts AutoAnswerIntentService once, since auto-answer is on by default.
		host.ring("4008001160");
		assertTrue(host.activity() instanceof MainActivity);
		assertEquals(1, count("service AutoAnswerIntentService"));

		// Toggling the entry turns auto-answer off, so the count must stay at 1 while the screen
		// still closes.
		settings("rlyt_autoring"); // auto-answer off: the screen still closes
		dial("13900000005");
		host.ring("4008001160");
		assertTrue(host.activity() instanceof MainActivity);
		assertEquals(1, count("service AutoAnswerIntentService"));
	}

	@Test
	public void callLogGroupsCallsAndRowMenuAddsInvitesDeletes() {
		login(ME);
		host.tap("tv_tab_2");
		ListView list = view(R.id.lv_calllog);
		// Six contacts' worth of calls collapse into four rows, because calls from one number
		// share a row and a count in brackets appears only when there is more than one.
		assertEquals(4, list.getAdapter().getCount());
		String[] rows = {"张三 (3)", "Alice ", "13700000009 (2)", "李四 "};
		int[] icons = {R.drawable.ic_call_in, R.drawable.ic_call_mis, R.drawable.ic_call_in, R.drawable.ic_call_out};
		for (int i = 0; i < 4; i++) {
			View row = list.getChildAt(i);
			TextView name = row.findViewById(R.id.tv_call_name), count = row.findViewById(R.id.tv_call_count);
			assertEquals(rows[i], name.getText() + " " + count.getText());
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.iv_call_type)).getDrawable()).getCreatedFromResId());
		}
		// The time column is relative to now, here ten minutes for the first row.
		assertEquals("10 min. ago", ((TextView) list.getChildAt(0).findViewById(R.id.tv_call_time)).getText().toString());

		// Tapping the body of row 3 calls at once by the default SIP way, with no menu.
		host.tap("rlyt_item", 3);
		assertTrue(SipService.lastCall.startsWith("sip:13800000003@"));

		// iv_call opens the row menu for row 2. Add sends an INSERT intent to another app carrying
		// the phone, invite opens InviteActivity prefilled with the number, and delete drops the
		// row, so 4 rows become 3.
		host.tap("iv_call", 2);
		host.tap("tv_add_item");
		assertTrue(host.events.contains("to another app: android.intent.action.INSERT content://com.android.contacts/contacts phone=13700000009"));
		host.tap("tv_invite_item");
		assertTrue(host.activity() instanceof InviteActivity);
		assertEquals("13700000009", text(R.id.recomNums));
		host.back();
		host.tap("tv_del_item");
		assertTrue(host.toasts.contains("删除成功"));
		assertEquals(3, list.getAdapter().getCount());
		assertFalse(host.screenText().contains("13700000009"));
		host.tap("iv_call", 0);
		// The return item closes the menu with no action, and its items leave the screen.
		host.tap("tv_return_item");
		assertFalse(host.screenText().contains("tv_del_item"));
	}

	@Test
	public void contactsShowLettersIndexSearchAndCall() {
		login(ME);
		host.tap("tv_tab_3");
		ListView list = view(R.id.lv_contact);
		StringBuilder headers = new StringBuilder();
		// Building each row with a null convertView checks the adapter itself, not scroll state; a
		// letter shows only on the first contact of each initial, and "-" marks a hidden one.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView letter = list.getAdapter().getView(i, null, list).findViewById(R.id.tv_letter);
			headers.append(letter.getVisibility() == View.VISIBLE ? letter.getText() : "-");
		}
		assertEquals("ABLWZ-", headers.toString()); // Alice Bob 李四 王五 张三 赵六

		host.touch("alpha", 83); // W, the 23rd of 27 letters
		// The list jumps to position 3, the first contact under W, and a popup window shows the
		// letter until it goes away within 1.6 s.
		assertEquals(3, list.getFirstVisiblePosition());
		assertTrue(host.screenText().contains("-- window\n  -: W\n"));
		host.waitMs(1600);
		assertFalse(host.screenText().contains("-- window"));

		// "zs" matches by pinyin initials and leaves one row; tapping that row places the call
		// directly.
		host.type("et_search", "zs");
		assertEquals(1, rows(R.id.lv_contact));
		host.tap("lv_contact", 0);
		assertTrue(SipService.lastCall.startsWith("sip:13800000002@"));
		host.tap("bt_search_del");
		assertEquals(6, rows(R.id.lv_contact));

		// Tapping a contact row only expands its call bar; the call goes out from bt_call_item.
		host.tap("lv_contact", 1); // Bob: expand, then call
		host.tap("bt_call_item");
		assertTrue(SipService.lastCall.startsWith("sip:13900000006@"));

		host.tap("iv_title_right");
		// The title button hands a new-contact INSERT intent for the contacts URI to another app.
		assertTrue(host.events.contains("to another app: android.intent.action.INSERT " + ContactsContract.Contacts.CONTENT_URI));
	}

	@Test
	public void dialSettingsAreRemembered() {
		login(ME);
		host.tap("iv_dial_set");
		// The order of ids fixes the bit string: defaults are auto-answer and waiting tone on, key
		// tone and vibration off, and SIP as the call way.
		int[] ids = {R.id.rlyt_autoring, R.id.rlyt_media, R.id.rlyt_video, R.id.rlyt_viber, R.id.rlyt_callback, R.id.rlyt_sipcall, R.id.rlyt_zncall, R.id.rlyt_sdcall};
		assertEquals("11000100", selected(ids));
		host.tap("rlyt_autoring");
		host.tap("rlyt_media");
		host.tap("rlyt_video");
		host.tap("rlyt_viber");
		// The four call-way entries form a single choice: selecting the smart way clears SIP, so
		// only one of the last four bits is ever 1.
		host.tap("rlyt_zncall");
		assertEquals("00110010", selected(ids));
		host.back();
		// Common.mIsAutoAnswer follows the setting once the screen is left.
		assertFalse(Common.mIsAutoAnswer);
		host.tap("iv_dial_set");
		// Reopening shows the same bits, so the choices were stored, not held only by the screen.
		assertEquals("00110010", selected(ids));
		host.tap("rlyt_callback");
		host.back();
		// With the waiting tone off, a callback opens the calling screen without starting
		// MediaPlayService.
		dial("13900000005"); // the waiting tone is off: callback without it
		assertTrue(host.activity() instanceof CallingActivity);
		assertEquals(0, count("service MediaPlayService"));
	}

	private String selected(int[] ids) {
		assertTrue(host.activity() instanceof DialSetActivity);
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			sb.append(view(id).isSelected() ? 1 : 0);
		}
		return sb.toString();
	}

	@Test
	public void inviteSendsTheTextToAPickedContactInParts() {
		login(ME);
		host.tap("tv_tab_5");
		host.tap("rlyt_recommend");
		host.tap("bt_invite");
		// Sending with no number only shows a prompt toast.
		assertTrue(host.toasts.contains("请输入要推荐的号码"));
		host.tap("btnAddReocm");
		// Picks contact 4 from the contact picker, which fills recomNums with that contact's
		// number.
		host.pick(4); // 张三
		assertEquals("13800000002", text(R.id.recomNums));
		String msg = text(R.id.tv_invitemsg);
		// The text is longer than 70 characters, the limit of one SMS in 16-bit encoding, so it
		// goes out as two parts, each with its own sending and sent toast.
		assertTrue(msg.length() > 70);
		host.tap("bt_invite");
		assertEquals(2, Collections.frequency(host.toasts, "正在发送..."));
		// The last two events are the two parts in order, and joining them without the prefix must
		// give back the whole text.
		String first = host.events.get(host.events.size() - 2), second = host.events.get(host.events.size() - 1);
		String to = "SMS to 13800000002: ";
		assertTrue(first + second, first.startsWith(to) && second.startsWith(to));
		assertEquals(msg, first.substring(to.length()) + second.substring(to.length()));
		assertEquals(2, Collections.frequency(host.toasts, "发送成功"));
	}

	// ---- rules ----

	@Test
	public void callWayRoutesEveryCaller() throws Exception {
		// The call way applies to every caller, not only the dial pad: a call-log row, a contact's
		// call button and a search result each follow it.
		login(ME);
		settings("rlyt_callback");
		host.tap("tv_tab_2");
		host.tap("rlyt_item", 0); // a call-log row, callback
		assertTrue(host.activity() instanceof CallingActivity);
		assertEquals("张三", text(R.id.tv_call_name));
		assertTrue(host.server.printed.contains("callback: dial " + ME + " then 13800000002"));
		host.tap("tv_cancel");

		// Settings are reached from the dial pad, so each change first returns to tab 1.
		host.tap("tv_tab_1");
		settings("rlyt_sdcall");
		host.tap("tv_tab_3");
		host.tap("lv_contact", 0); // a contact's call button, the chooser
		host.tap("bt_call_item");
		assertTrue(host.activity() instanceof SelectCallActivity);
		assertEquals("Alice", text(R.id.tv_diaplay_name));
		host.tap("bt_cancel");

		host.tap("tv_tab_1");
		settings("rlyt_zncall");
		wifi(false);
		host.tap("tv_tab_3");
		host.type("et_search", "ww"); // a search result, smart without Wi-Fi
		host.tap("lv_contact", 0);
		assertTrue(host.activity() instanceof CallingActivity);
		assertEquals("13900000004", text(R.id.tv_call_phone));
	}

	@Test
	public void searchMatchesPinyinInitialsAndCleanNumbers() {
		login(ME);
		// Eight digits from the middle match two numbers, one stored with spaces, so numbers are
		// compared with spaces removed and on any substring.
		for (char c : "80000000".toCharArray()) {
			host.tap("iv_dial_" + c);
		}
		assertEquals(2, rows(R.id.lv_meetrecord)); // 13800000002 and "138 0000 0003"
		host.hold("iv_dial_del");

		host.tap("tv_tab_3");
		// Each case pairs a query with the expected names joined in list order: full pinyin,
		// initials, a syllable shared by several names, digits inside a number, and initials that
		// match nothing, which must empty the list.
		String[][] cases = {{"Zhang", "张三"}, {"zl", "赵六"}, {"li", "Alice李四赵六"}, {"0004", "王五"}, {"zsx", ""}};
		for (String[] c : cases) {
			host.type("et_search", c[0]);
			ListView list = view(R.id.lv_contact);
			StringBuilder names = new StringBuilder();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				names.append(((ContactInfo) list.getAdapter().getItem(i)).getName());
			}
			assertEquals(c[0], c[1], names.toString());
		}
	}

	@Test
	public void deletingEveryCallLogRowEmptiesTheLists() {
		login(ME);
		host.tap("tv_tab_2");
		for (int i = 0; i < 4; i++) {
			// Row 0 is always the one deleted, because each delete moves the rest up; four deletes
			// empty the log.
			host.tap("iv_call", 0);
			host.tap("tv_del_item");
		}
		assertEquals(4, Collections.frequency(host.toasts, "删除成功"));
		assertEquals(0, rows(R.id.lv_calllog));
		host.tap("tv_tab_1");
		// The dial pad's match list is empty after one key, so it reads the same call log as the
		// tab.
		host.tap("iv_dial_1");
		assertEquals(0, rows(R.id.lv_meetrecord));
	}

	@Test
	public void alphaIndexFollowsTheContacts() {
		login(ME);
		host.tap("tv_tab_3");
		ListView list = view(R.id.lv_contact);
		// A touch at y 9 selects C; no contact starts with C, so the list does not move.
		host.touch("alpha", 9); // C: no contact, the list stays
		assertEquals(0, list.getFirstVisiblePosition());
		// Opens the call bar on the last row, then removes a contact from the provider; the list
		// must drop to 5 without being reopened.
		host.tap("lv_contact", 5); // 赵六's call bar open on the last row
		host.app.getContentResolver().delete(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "display_name=?", new String[] {"王五"});
		host.waitMs(100);
		assertEquals(5, list.getAdapter().getCount());
		// Row 0 can still expand after the change, so the open bar on the removed position does
		// not block the list.
		host.tap("lv_contact", 0);
		assertTrue(((ContactInfo) list.getAdapter().getItem(0)).isShowCallItem());
		// W now has no contact and the list stays put, while B jumps to position 1.
		host.touch("alpha", 83); // W: none left
		assertEquals(0, list.getFirstVisiblePosition());
		host.touch("alpha", 6); // B
		assertEquals(1, list.getFirstVisiblePosition());
	}

	@Test
	public void callbackRefusedOrUnreachable() {
		// This user has no balance, so the server refuses the callback: a failure toast, and
		// nothing about a callback is printed.
		login("13800000002"); // no balance
		settings("rlyt_callback");
		dial("13900000005");
		assertTrue(host.toasts.contains("呼叫失败，请重试"));
		assertFalse(host.server.printed.toString().contains("callback"));
		host.ring("4008001160"); // no callback awaited: the screen stays, nothing answers
		assertTrue(host.activity() instanceof CallingActivity);
		// With no callback awaited, the ring must not start the auto-answer service.
		assertEquals(0, count("service AutoAnswerIntentService"));
		host.tap("tv_cancel");

		// With the server stopped the request fails, and the network-error toast shows.
		host.server.stop();
		dial("13900000005");
		assertTrue(host.toasts.contains("请求失败，请检查网络"));
	}
}

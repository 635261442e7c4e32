package stub.host;

// Stand-in for the phone (host): runs the app under Robolectric against the operator server
// stand-in, and does what a phone does that Robolectric leaves undone: opens each activity the
// app starts (back stack, results, finish), runs the services it starts and binds SipService,
// fires due alarms, sends SMS, answers a contact pick, shows what is meant for other apps, and
// lets the user tap, type, pull, touch, scroll, go back and reopen the app from its icon.

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISmsImplBase;
import com.evmelin.lcgg.MyLauncherActivity;
import com.evmelin.lcgg.csipsimple.service.SipService;
import com.evmelin.lcgg.tools.Common;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import stub.server.OperatorServer;

public class Host {
	private static final int RESUMED = 0, PAUSED = 1, STOPPED = 2;

	/** The operator server stand-in the app talks to. */
	public final OperatorServer server;
	public final Application app;
	/** Text of every toast shown, in order. */
	public final List<String> toasts = new ArrayList<>();
	/** What the phone did outside the app's screens, in order (other apps, SMS, services, alarms). */
	public final List<String> events = new ArrayList<>();
	/** The contacts stand-in (row order of the contact picker). */
	public final Providers.Contacts contacts;

	private final List<Entry> stack = new ArrayList<>();
	private final Map<String, ServiceController<?>> services = new HashMap<>();
	private final Map<ShadowAlarmManager.ScheduledAlarm, Long> alarms = new IdentityHashMap<>();
	private final ShadowApplication shadowApp;
	private Entry picker;
	private int pickRequest;
	private boolean home;
	private int toastMark, eventMark;

	private static class Entry {
		ActivityController<? extends Activity> ctl;
		Activity caller;
		int request;
		int state = RESUMED;

		Activity activity() {
			return ctl.get();
		}
	}

	/** Starts the server stand-in on a free port, points the app at it and opens the launcher (the splash). */
	public static Host launch() {
		return new Host(OperatorServer.start(0));
	}

	private Host(OperatorServer server) {
		this.server = server;
		Common.mUrl = "http://127.0.0.1:" + server.port() + "/";
		Common.mIP = "127.0.0.1";
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		contacts = Robolectric.setupContentProvider(Providers.Contacts.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(Providers.Calls.class, CallLog.AUTHORITY);
		// A phone has an SMS service and plays any tone file.
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISmsImplBase() {
			@Override
			public int getPreferredSmsSubscription() {
				return 1;
			}

			@Override
			public boolean isImsSmsSupportedForSubscriber(int subId) {
				return false;
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		HostShadows.Sms.sent.clear();
		sip();
		start(launcher(), -1);
		settle();
	}

	private Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MyLauncherActivity.class);
	}

	public void stop() {
		server.stop();
	}

	// ---- what the user does ----

	/** Taps the view with this id name or shown text. */
	public void tap(String idOrText) {
		command();
		click(find(idOrText, 0));
		settle();
	}

	/** Row n (adapter position, 0 first) of the list with this id; else the n-th shown view (0 first) with this id or text. */
	public void tap(String idOrText, int n) {
		command();
		View v = find(idOrText, 0);
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			View row = list.getChildAt(n - list.getFirstVisiblePosition());
			list.performItemClick(row != null ? row : list.getAdapter().getView(n, null, list), n, list.getItemIdAtPosition(n));
		} else {
			click(find(idOrText, n));
		}
		settle();
	}

	/** Holds (long-presses) the view with this id name or text. */
	public void hold(String idOrText) {
		command();
		View v = find(idOrText, 0);
		while (!v.isLongClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		AdapterView<?> list = v.getParent() instanceof AdapterView ? (AdapterView<?>) v.getParent() : null;
		if (!v.isLongClickable() && list != null && list.getOnItemLongClickListener() != null) {
			int pos = list.getPositionForView(v);
			list.getOnItemLongClickListener().onItemLongClick(list, v, pos, list.getItemIdAtPosition(pos));
		} else {
			v.performLongClick();
		}
		settle();
	}

	/** Sets the text of the field with this id name. */
	public void type(String id, String text) {
		type(id, 0, text);
	}

	/** Sets the text of the n-th shown field (0 first) with this id name. */
	public void type(String id, int n, String text) {
		command();
		EditText e = (EditText) find(id, n);
		e.requestFocus();
		e.setText(text);
		e.setSelection(e.getText().length());
		settle();
	}

	/** The back key: closes the open dialog, else goes to the activity. */
	public void back() {
		command();
		Dialog d = dialogs().isEmpty() ? null : dialogs().get(0);
		if (d != null) {
			d.onBackPressed();
		} else if (top() != null && !home) {
			top().activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			top().activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		settle();
	}

	/** Lets ms of time pass (timers, alarms, delayed tasks), then settles. */
	public void waitMs(long ms) {
		command();
		long end = SystemClock.uptimeMillis() + ms;
		while (SystemClock.uptimeMillis() < end) {
			shadowMainLooper().idleFor(Duration.ofMillis(Math.min(100, end - SystemClock.uptimeMillis())));
			duties();
		}
		settle();
	}

	/** In the open contact picker, picks row n (0 first) and returns its contact to the app. */
	public void pick(int n) {
		command();
		if (picker == null) {
			throw new IllegalStateException("no contact picker is open");
		}
		Intent data = new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contacts.contactId(n)));
		Entry caller = picker;
		picker = null;
		if (stack.contains(caller)) {
			shadowOf(caller.activity()).callOnActivityResult(pickRequest, Activity.RESULT_OK, data);
		}
		settle();
	}

	/** Opens notification n (0 first): sends its content intent. */
	public void open(int n) {
		command();
		send(notifications().get(n).contentIntent, 0);
		settle();
	}

	/** The phone rings with a call from number. */
	public void ring(String number) {
		command();
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		settle();
	}

	/** The app's icon: brings the app's task back from the home screen, else starts the launcher afresh. */
	public void icon() {
		command();
		if (home) {
			home = false;
			resume(top());
		} else if (top() == null) {
			start(launcher(), -1);
		}
		settle();
	}

	/** Drags the list with this id down from its top by 300 px and lets go (pull to refresh). */
	public void pull(String id) {
		command();
		AdapterView<?> list = (AdapterView<?>) find(id, 0);
		list.setSelection(0);
		shadowMainLooper().idleFor(Duration.ofMillis(10));
		long t = SystemClock.uptimeMillis();
		int[] ys = {20, 120, 220, 320};
		for (int i = 0; i <= ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, 100, ys[Math.min(i, ys.length - 1)], 0);
			list.dispatchTouchEvent(e);
			e.recycle();
		}
		settle();
	}

	/** Presses the view with this id at percent of its height (in its middle across) and lets go. */
	public void touch(String id, int percent) {
		command();
		View v = find(id, 0);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent e = MotionEvent.obtain(t, t, action, v.getWidth() / 2f, v.getHeight() * percent / 100f, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		settle();
	}

	/** Scrolls the list with this id so that row n (adapter position; past the end, its last row, above any footer) shows. */
	public void scroll(String id, int n) {
		command();
		AdapterView<?> list = (AdapterView<?>) find(id, 0);
		int last = list.getCount() - 1 - (list instanceof ListView ? ((ListView) list).getFooterViewsCount() : 0);
		list.setSelection(Math.min(n, last));
		settle();
	}

	// ---- what the user sees ----

	/** The activity on top of the back stack (null once the app has closed). */
	public Activity activity() {
		return top() == null ? null : top().activity();
	}

	/** Dialogs now showing over the app's activities, the latest first. */
	public List<Dialog> dialogs() {
		List<Dialog> out = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context c = d.getContext();
			while (!(c instanceof Activity) && c instanceof ContextWrapper) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			if (d.isShowing() && !(c instanceof Activity && ((Activity) c).isDestroyed())) {
				out.add(0, d);
			}
		}
		return out;
	}

	public List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The screen as text: activity and back stack, shown texts by id, dialogs, notifications, and the toasts and events of the last command. */
	public String screenText() {
		StringBuilder sb = new StringBuilder("== ");
		if (stack.isEmpty()) {
			sb.append("(app closed)");
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			sb.append(stack.get(i).activity().getClass().getSimpleName()).append(i > 0 ? " < " : "");
		}
		sb.append(home ? "   (in background: home screen shown)" : "").append('\n');
		if (activity() != null && !home) {
			texts(activity().getWindow().getDecorView(), sb);
			for (View w : windows()) {
				sb.append("-- window\n");
				texts(w, sb);
			}
		}
		for (Dialog d : dialogs()) {
			sb.append("-- dialog\n");
			texts(d.getWindow().getDecorView(), sb);
		}
		List<Notification> ns = notifications();
		for (int i = 0; i < ns.size(); i++) {
			Bundle x = ns.get(i).extras;
			sb.append("notification ").append(i).append(": ").append(x.getCharSequence(Notification.EXTRA_TITLE))
					.append(" | ").append(x.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		}
		for (String t : toasts.subList(Math.min(toastMark, toasts.size()), toasts.size())) {
			sb.append("toast: ").append(t).append('\n');
		}
		for (String e : events.subList(Math.min(eventMark, events.size()), events.size())) {
			sb.append("* ").append(e).append('\n');
		}
		return sb.toString();
	}

	/** Views the app added to the window manager over its activity (such as a floating letter). */
	private List<View> windows() {
		List<View> out = new ArrayList<>();
		List<Dialog> dialogs = dialogs();
		for (View w : ((ShadowWindowManagerImpl) Shadow.extract(activity().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			boolean own = false;
			for (Entry e : stack) {
				own |= w == e.activity().getWindow().getDecorView();
			}
			for (Dialog d : dialogs) {
				own |= w == d.getWindow().getDecorView();
			}
			if (!own && w.isShown()) {
				out.add(w);
			}
		}
		return out;
	}

	private void texts(View v, StringBuilder sb) {
		if (!v.isShown()) {
			return;
		}
		String id = v.getId() > 0 ? app.getResources().getResourceEntryName(v.getId()) : null;
		String s = null;
		if (v instanceof WebView) {
			s = "(web page) " + shadowOf((WebView) v).getLastLoadedUrl();
		} else if (v instanceof TextView) {
			TextView t = (TextView) v;
			s = t.getText().toString();
			if (v instanceof EditText && s.isEmpty()) {
				s = "(" + (t.getHint() == null ? "" : t.getHint()) + ")";
			}
			if (v instanceof CompoundButton) {
				s = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + s;
			} else if (v.isSelected() && v.isClickable()) {
				s = "[x] " + s;
			}
		} else if (v instanceof ListView) {
			ListView l = (ListView) v;
			s = (l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount()) + " rows";
		} else if (v instanceof AdapterView) {
			s = ((AdapterView<?>) v).getCount() + " rows";
		} else if (v.isClickable() && id != null) {
			// a tappable group: its texts in brackets
			StringBuilder in = new StringBuilder();
			inner(v, in);
			sb.append("  ").append(id).append(": [").append(in.toString().trim()).append("]\n");
			return;
		}
		if (s != null && !s.isEmpty()) {
			sb.append("  ").append(id == null ? "-" : id).append(": ").append(s.replace('\n', ' ')).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** The shown texts inside a view, space-separated. */
	private static void inner(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append(' ');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				inner(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	// ---- finding and touching views ----

	private View find(String key, int n) {
		List<View> found = new ArrayList<>();
		int id = app.getResources().getIdentifier(key, "id", app.getPackageName());
		if (id == 0) {
			id = app.getResources().getIdentifier(key, "id", "android");
		}
		// an open dialog takes the taps
		if (!dialogs().isEmpty()) {
			collect(dialogs().get(0).getWindow().getDecorView(), id, key, found);
		} else if (activity() != null && !home) {
			collect(activity().getWindow().getDecorView(), id, key, found);
		}
		if (found.size() <= n) {
			throw new IllegalArgumentException("no shown view " + key + (n > 0 ? " #" + n : ""));
		}
		return found.get(n);
	}

	private void collect(View v, int id, String text, List<View> out) {
		if (!v.isShown()) {
			return;
		}
		if ((id != 0 && v.getId() == id) || (id == 0 && v instanceof TextView && text.equals(((TextView) v).getText().toString().trim()))) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), id, text, out);
			}
		}
	}

	/** A tap: the view or its nearest clickable parent; a row of a list goes to the list. */
	private void click(View v) {
		View c = v;
		while (!c.isClickable() && c.getParent() instanceof View && !(c.getParent() instanceof AdapterView)) {
			c = (View) c.getParent();
		}
		if (!c.isEnabled()) {
			throw new IllegalStateException("disabled: " + v);
		}
		if (!c.isClickable() && c.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) c.getParent();
			int pos = list.getPositionForView(c);
			list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
		} else {
			c.performClick();
		}
	}

	// ---- running until idle ----

	private void command() {
		toastMark = toasts.size();
		eventMark = events.size();
	}

	/**
	 * Runs the main looper until nothing has happened for 300 ms while no background thread is
	 * busy (HTTP, app code), at most 5 s. The clock moves 10 ms a round, so short delays pass
	 * and longer ones wait for waitMs.
	 */
	private void settle() {
		long start = System.currentTimeMillis(), quiet = start;
		String seen = null;
		while (true) {
			shadowMainLooper().idleFor(Duration.ofMillis(10));
			boolean did = duties();
			String screen = screenText();
			long now = System.currentTimeMillis();
			if (did || busy() || !screen.equals(seen)) {
				quiet = now;
				seen = screen;
			} else if (now - quiet >= 300 || now - start > 5000) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static boolean busy() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() == Thread.currentThread() || t.getKey().getState() != Thread.State.RUNNABLE) {
				continue;
			}
			for (StackTraceElement f : t.getValue()) {
				String c = f.getClassName();
				if (c.startsWith("com.evmelin.") || c.startsWith("com.android.volley.toolbox.") || c.startsWith("sun.net.www.")
						|| c.startsWith("android.support.v4.content.") || c.startsWith("android.content.AsyncQueryHandler")) {
					return true;
				}
			}
		}
		return false;
	}

	/** The phone's side: started activities, finished ones, services, SMS, alarms, toasts. Returns whether anything happened. */
	private boolean duties() {
		boolean did = false;
		IntentForResult r;
		while ((r = shadowApp.getNextStartedActivityForResult()) != null) {
			shadowApp.getNextStartedActivity();
			start(r.intent, r.requestCode);
			did = true;
		}
		for (Entry e : new ArrayList<>(stack)) {
			if (e.activity().isFinishing()) {
				finish(e, true);
				did = true;
			}
		}
		if (!home && top() != null && shadowOf(top().activity()).isTaskMovedToBack()) {
			home = true;
			// taken: the next moveTaskToBack of this activity is seen again
			ReflectionHelpers.setField(shadowOf(top().activity()), "isTaskMovedToBack", false);
			pause(top());
			top().ctl.stop();
			top().state = STOPPED;
			did = true;
		}
		Intent s;
		while ((s = shadowApp.getNextStartedService()) != null) {
			runService(s);
			did = true;
		}
		while ((s = shadowApp.getNextStoppedService()) != null) {
			// The service is destroyed even while it is bound, unlike Android, which keeps a bound
			// service alive after stopService. SipService is then created again by sip().
			ServiceController<?> c = services.remove(s.getComponent().getClassName());
			if (c != null) {
				events.add("service stopped " + c.get().getClass().getSimpleName());
				c.destroy();
			}
			sip();
			did = true;
		}
		did |= sms() | alarms();
		List<Toast> shown = shadowApp.getShownToasts();
		while (toasts.size() < shown.size()) {
			toasts.add(toastText(shown.get(toasts.size())));
			did = true;
		}
		return did;
	}

	// ---- activities ----

	private Entry top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	private void start(Intent intent, int request) {
		ComponentName cn = intent.getComponent();
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
			outside(intent, request, top());
			return;
		}
		home = false;
		while ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && top() != null) {
			finish(top(), false);
		}
		Entry caller = top();
		try {
			ActivityInfo info = app.getPackageManager().getActivityInfo(cn, 0);
			for (Entry e : stack) {
				boolean same = e.activity().getClass().getName().equals(cn.getClassName());
				// Only singleTask and singleTop are honoured here, so a singleInstance activity
				// joins this stack like a standard one, whereas Android gives it a task of its
				// own.
				if (same && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && e == top()))) {
					while (top() != e) {
						finish(top(), false);
					}
					pause(e);
					e.ctl.newIntent(intent);
					resume(e);
					return;
				}
			}
			Entry e = new Entry();
			e.caller = request >= 0 && caller != null ? caller.activity() : null;
			e.request = request;
			if (caller != null) {
				pause(caller);
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
			e.ctl = Robolectric.buildActivity(cls, intent).setup();
			stack.add(e);
			if (caller != null && !caller.activity().isFinishing()) {
				caller.ctl.stop();
				caller.state = STOPPED;
			}
		} catch (Exception x) {
			throw new RuntimeException(x);
		}
	}

	/** An intent for another app: a contact pick opens the picker; anything else is shown, and a request for a result gets "canceled". */
	private void outside(Intent intent, int request, Entry caller) {
		if (Intent.ACTION_PICK.equals(intent.getAction()) && intent.getData() != null
				&& ContactsContract.AUTHORITY.equals(intent.getData().getAuthority())) {
			picker = caller;
			pickRequest = request;
			events.add("contact picker open (pick N)");
			return;
		}
		StringBuilder sb = new StringBuilder("to another app: ").append(intent.getAction());
		if (intent.getData() != null) {
			sb.append(' ').append(intent.getData());
		}
		if (intent.getType() != null) {
			sb.append(" type=").append(intent.getType());
		}
		if (intent.getExtras() != null) {
			for (String k : intent.getExtras().keySet()) {
				sb.append(' ').append(k).append('=').append(intent.getExtras().get(k));
			}
		}
		events.add(sb.toString());
		if (request >= 0 && caller != null) {
			shadowOf(caller.activity()).callOnActivityResult(request, Activity.RESULT_CANCELED, null);
		}
	}

	/** Closes e; with reveal, hands its result to its caller and resumes the activity below. */
	private void finish(Entry e, boolean reveal) {
		boolean wasTop = e == top();
		pause(e);
		stack.remove(e);
		if (reveal && e.caller != null && !e.caller.isDestroyed()) {
			shadowOf(e.caller).callOnActivityResult(e.request, shadowOf(e.activity()).getResultCode(), shadowOf(e.activity()).getResultIntent());
		}
		if (reveal && wasTop && top() != null && !home) {
			resume(top());
		}
		if (e.state != STOPPED) {
			e.ctl.stop();
		}
		e.ctl.destroy();
	}

	private static void pause(Entry e) {
		if (e.state == RESUMED) {
			e.ctl.pause();
			e.state = PAUSED;
		}
	}

	private static void resume(Entry e) {
		if (e.state == STOPPED) {
			e.ctl.restart();
		}
		if (e.state != RESUMED) {
			e.ctl.resume();
		}
		e.state = RESUMED;
	}

	// ---- services, SMS, alarms ----

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void runService(Intent intent) {
		if (intent.getComponent() == null) {
			events.add("service for another app: " + intent.getAction());
			return;
		}
		String name = intent.getComponent().getClassName();
		try {
			Class cls = Class.forName(name);
			if (IntentService.class.isAssignableFrom(cls)) {
				events.add("service " + cls.getSimpleName());
				// onHandleIntent runs on the calling thread before this returns, unlike Android,
				// which runs it on a worker thread.
				Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
				return;
			}
			ServiceController<?> c = services.get(name);
			if (c == null) {
				events.add("service " + cls.getSimpleName());
				c = Robolectric.buildService(cls, intent).create();
				services.put(name, c);
			}
			// The start id is always 1, whereas Android gives each start of a running service a
			// new id.
			c.withIntent(intent).startCommand(0, 1);
		} catch (ClassNotFoundException x) {
			throw new RuntimeException(x);
		}
	}

	/** SipService runs from the start, so bindService gets its binder (as BIND_AUTO_CREATE would create it). */
	private void sip() {
		String name = SipService.class.getName();
		if (!services.containsKey(name)) {
			Intent i = new Intent(app, SipService.class);
			ServiceController<SipService> c = Robolectric.buildService(SipService.class, i).create();
			services.put(name, c);
			shadowApp.setComponentNameAndServiceForBindService(i.getComponent(), c.get().onBind(i));
		}
	}

	/** Sends each text the app has handed to SmsManager, and tells the app each part went. */
	private boolean sms() {
		List<ShadowSmsManager.TextSmsParams> sent = new ArrayList<>(HostShadows.Sms.sent);
		HostShadows.Sms.sent.clear();
		for (ShadowSmsManager.TextSmsParams p : sent) {
			events.add("SMS to " + p.getDestinationAddress() + ": " + p.getText());
			// Every part is reported sent with RESULT_OK and the delivery intent is never sent,
			// whereas on a phone sending can fail and the network may report delivery.
			if (p.getSentIntent() != null) {
				send(p.getSentIntent(), Activity.RESULT_OK);
			}
		}
		return !sent.isEmpty();
	}

	/** Fires the alarms whose time has come on the host's clock (the looper clock, which waitMs moves). */
	private boolean alarms() {
		boolean did = false;
		long now = SystemClock.elapsedRealtime();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getScheduledAlarms()) {
			Long due = alarms.get(a);
			if (due == null) {
				boolean rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
				// An RTC alarm is turned into a delay from the wall clock when first seen and then
				// counts on the looper clock, unlike Android, which keeps comparing it with the
				// wall clock.
				due = now + Math.max(0, a.triggerAtTime - (rtc ? System.currentTimeMillis() : now));
			}
			if (due <= now && a.operation != null) {
				Intent i = shadowOf(a.operation).getSavedIntent();
				events.add("alarm " + (i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction()));
				send(a.operation, 0);
				due = a.interval > 0 ? due + a.interval : Long.MAX_VALUE;
				did = true;
			}
			alarms.put(a, due);
		}
		return did;
	}

	private static void send(PendingIntent p, int code) {
		try {
			p.send(code);
		} catch (PendingIntent.CanceledException x) {
			throw new RuntimeException(x);
		}
	}

	private static String toastText(Toast t) {
		StringBuilder sb = new StringBuilder();
		try {
			Object shadow = Shadow.extract(t);
			Field f = shadow.getClass().getDeclaredField("text");
			f.setAccessible(true);
			sb.append(f.get(shadow) == null ? "" : f.get(shadow));
		} catch (ReflectiveOperationException x) {
			throw new RuntimeException(x);
		}
		if (t.getView() != null) {
			inner(t.getView(), sb);
		}
		return sb.toString().trim();
	}
}

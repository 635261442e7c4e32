package stub.host;

// Stand-in for the phone (host): two shadows that Robolectric's own leave short, registered in
// robolectric.properties. Sms keeps every text sent, as a phone sends each part of a split
// message; QuietResources loads a drawable given as a literal colour (resource id 0) without
// asking the name of resource 0, which made the native resources print "Invalid ID 0x00000000.".

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import android.content.res.ResourcesImpl;
import android.graphics.drawable.Drawable;
import android.app.PendingIntent;
import android.telephony.SmsManager;
import android.util.TypedValue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscResourcesImpl;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

public class HostShadows {

	@Implements(SmsManager.class)
	public static class Sms extends ShadowSmsManager {
		/** Every text sent and not yet taken by the host, in order. */
		static final List<TextSmsParams> sent = new ArrayList<>();

		@Implementation
		@Override
		protected void sendTextMessage(String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
			super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
			sent.add(getLastSentTextMessageParams());
		}
	}

	@Implements(value = ResourcesImpl.class, isInAndroidSdk = false)
	public static class QuietResources extends ShadowArscResourcesImpl {
		@RealObject
		private ResourcesImpl real;

		@Implementation
		@Override
		public Drawable loadDrawable(Resources wrapper, TypedValue value, int id, int density, Resources.Theme theme) {
			return id == 0 ? reflector(ResourcesImplDirect.class, real).loadDrawable(wrapper, value, id, density, theme)
					: super.loadDrawable(wrapper, value, id, density, theme);
		}
	}

	@ForType(ResourcesImpl.class)
	interface ResourcesImplDirect {
		@Direct
		Drawable loadDrawable(Resources wrapper, TypedValue value, int id, int density, Resources.Theme theme);
	}
}

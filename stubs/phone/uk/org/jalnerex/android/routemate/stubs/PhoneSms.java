// Stand-in for the phone's SMS service, for the tests: Robolectric records the messages sent but
// has no service to divide a long text into parts. This shadow of SmsManager divides it into
// parts of at most 160 characters, as a phone does for plain text, and records as Robolectric does.
package uk.org.jalnerex.android.routemate.stubs;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class PhoneSms extends ShadowSmsManager {

	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		ArrayList<String> parts = new ArrayList<String>();
		for (int i = 0; i < text.length(); i += 160)
			parts.add(text.substring(i, Math.min(text.length(), i + 160)));
		return parts;
	}
}

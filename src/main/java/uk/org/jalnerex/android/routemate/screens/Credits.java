/*
 * Shows the credits layout; its OK button closes the screen.
 */
package uk.org.jalnerex.android.routemate.screens;

import uk.org.jalnerex.android.routemate.R;

public class Credits extends HelpScreen {
	public Credits() {
		super(R.layout.credits, R.id.cred_ok);
	}
}

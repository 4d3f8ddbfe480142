/*
 * Shows the plan_endad_help layout; its OK button closes the screen.
 */
package uk.org.jalnerex.android.routemate.screens;

import uk.org.jalnerex.android.routemate.R;

public class Plan_endad_help extends HelpScreen {
	public Plan_endad_help() {
		super(R.layout.plan_endad_help, R.id.plan_endad_help_ok);
	}
}

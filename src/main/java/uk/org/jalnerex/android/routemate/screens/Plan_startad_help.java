/*
 * Shows the plan_startad_help layout; its OK button closes the screen.
 */
package uk.org.jalnerex.android.routemate.screens;

import uk.org.jalnerex.android.routemate.R;

public class Plan_startad_help extends HelpScreen {
	public Plan_startad_help() {
		super(R.layout.plan_startad_help, R.id.plan_startad_help_ok);
	}
}

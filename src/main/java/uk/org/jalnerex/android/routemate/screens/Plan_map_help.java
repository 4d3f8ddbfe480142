/*
 * Shows the map-planning help layout; its OK button closes the screen.
 */
package uk.org.jalnerex.android.routemate.screens;

import uk.org.jalnerex.android.routemate.R;

public class Plan_map_help extends HelpScreen {
	public Plan_map_help() {
		super(R.layout.plan_map_help, R.id.plan_map_help_ok);
	}
}

/*
 * Shows the help for using the map; its OK button closes it.
 */
package uk.org.jalnerex.android.routemate.screens;

import uk.org.jalnerex.android.routemate.R;

public class Use_map_help extends HelpScreen {
	public Use_map_help() {
		super(R.layout.use_map_help, R.id.use_map_help_ok);
	}
}

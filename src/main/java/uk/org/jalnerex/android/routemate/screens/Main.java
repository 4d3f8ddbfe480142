/*
 * Home screen. At creation it copies the saved dev settings into Global; in onResume it builds the
 * layout and shows the challenge and bsl buttons only when FileOperations.challengeExists reports
 * true or Global.SETTING_DISPLAY_BSL is set. One click handler sends the buttons to Plan, Load
 * (MODE ACT_USE plus a CHALLENGE flag), Video or Language, and the options menu opens the credits,
 * settings and server screens. Coming back from Language rebuilds the layout.
 */
package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import uk.org.jalnerex.android.routemate.FileOperations;
import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.R;

@SuppressWarnings("deprecation")
public class Main extends Activity implements View.OnClickListener {

	private Button bttn_challenge;
	private Button bttn_bsl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// No content view is set here; layoutScreen in onResume sets it, so the button fields are
		// null until the first onResume.
		super.onCreate(savedInstanceState);
		
		// Get the settings
		
		SharedPreferences settings = getSharedPreferences("dev_settings", 0);
		// Missing keys fall back: the bsl button defaults to shown, and MAX_DISTANCE keeps
		// whatever value Global already holds.
		Global.SETTING_DISPLAY_BSL = settings.getBoolean("isBslVisible", true);
		Global.MAX_DISTANCE = settings.getInt("maxDistance", Global.MAX_DISTANCE);
	}

	// Layout creation - the same method is used later when coming back from
	// language change

	private void layoutScreen() {
		// Calling setContentView again replaces every view, so the listeners and both button
		// fields must be assigned again after each call. The challenge and bsl buttons get their
		// listeners only in onResume.
		setContentView(R.layout.main);

		findViewById(R.id.main_plan).setOnClickListener(this);
		findViewById(R.id.main_use).setOnClickListener(this);
		findViewById(R.id.main_lang).setOnClickListener(this);

		bttn_challenge = (Button) findViewById(R.id.main_challenge);
		bttn_bsl = (Button) findViewById(R.id.bsl);
	}

	// onResume

	public void onResume() {
		super.onResume();

		// Building the interactive layout

		layoutScreen();

		// Define challenge button based on availability

		if (FileOperations.challengeExists(this)) {
			bttn_challenge.setVisibility(View.VISIBLE);
			bttn_challenge.setOnClickListener(this);
		} else {
			bttn_challenge.setVisibility(View.GONE);
		}
		
		// Dev setting bsl button display
		
		if (Global.SETTING_DISPLAY_BSL) {
			bttn_bsl.setVisibility(View.VISIBLE);
			bttn_bsl.setOnClickListener(this);
		} else {
			bttn_bsl.setVisibility(View.GONE);
		}
	}

	// OnClick, defined in Intents

	@Override
	public void onClick(View v) {

		Intent i;

		// One handler serves every button by view id; a view with no matching case does nothing.
		switch (v.getId()) {
		case R.id.bsl:
			Intent i_vid = new Intent(this, Video.class);
			i_vid.putExtra("VIDEO", Video.VIDEO_MAIN);
			startActivity(i_vid);

			break;
		case R.id.main_plan:
			i = new Intent(this, Plan.class);
			startActivity(i);
			break;

		// Both buttons open Load in mode ACT_USE; only the CHALLENGE flag decides between JSON and
		// route files.
		case R.id.main_challenge:

			Bundle challenge_bundle = new Bundle();
			challenge_bundle.putInt("MODE", Global.ACT_USE);
			challenge_bundle.putBoolean("CHALLENGE", true);

			i = new Intent(this, Load.class);
			i.putExtras(challenge_bundle);
			startActivity(i);
			break;
		case R.id.main_use:

			Bundle bundle = new Bundle();
			bundle.putInt("MODE", Global.ACT_USE);
			bundle.putBoolean("CHALLENGE", false);

			i = new Intent(this, Load.class);
			i.putExtras(bundle);
			startActivity(i);
			break;
		case R.id.main_lang:
			Intent ii = new Intent(this, Language.class);
			startActivityForResult(ii, Global.ACT_LANGUAGE);
			break;
		}
	}

	/**
	 * Items are added under the Global menu ids that onPrepareOptionsMenu and
	 * onOptionsItemSelected look up, so all three methods must use the same ids.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		// Assign the icons and text

		menu.add(0, Global.MENU_ITEM_CREDITS, Menu.CATEGORY_SECONDARY, R.string.credits).setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(0, Global.MENU_ITEM_CUSTOM_SETTINGS, Menu.CATEGORY_SECONDARY, R.string.settings).setIcon(
				android.R.drawable.ic_menu_help);
		
		menu.add(0, Global.MENU_ITEM_SERVER, Menu.CATEGORY_SECONDARY, R.string.server_menu).setIcon(
				android.R.drawable.ic_menu_manage);

		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Titles are set again before each display so that a language change made after the menu
		// was built shows up in the menu.
		menu.findItem(Global.MENU_ITEM_CREDITS).setTitle(R.string.credits);
		menu.findItem(Global.MENU_ITEM_CUSTOM_SETTINGS).setTitle(R.string.settings);
		menu.findItem(Global.MENU_ITEM_SERVER).setTitle(R.string.server_menu);
		
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		Intent i;

		switch (item.getItemId()) {

		case Global.MENU_ITEM_CREDITS:
			i = new Intent(this, Credits.class);
			startActivity(i);
			return true;

		case Global.MENU_ITEM_CUSTOM_SETTINGS:
			i = new Intent(this, CustomSettings.class);
			startActivity(i);
			return true;
		
		case Global.MENU_ITEM_SERVER:
			i = new Intent(this, ServerConnect.class);
			startActivity(i);
			return true;
		}
		// Returning false reports the item as not handled here.
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Load language and rebuild layout

		switch (requestCode) {
		case Global.ACT_LANGUAGE:

			layoutScreen();
			break;
		}
	}

}

/*
 * Lets the user pick the interface language from checkboxes that behave as one exclusive choice.
 * onCreate tags each LangOption's checkbox with its option. A click saves the option's name as
 * "locale_override" in the default preferences and applies it through RouteMate.updateLanguage. It
 * then relaunches the screen with its own intent so the layout is drawn again. onResume reads the
 * saved name back and ticks only that box.
 */
package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import uk.org.jalnerex.android.routemate.LangOption;
import uk.org.jalnerex.android.routemate.R;
import uk.org.jalnerex.android.routemate.RouteMate;

public class Language extends Activity 
	implements View.OnClickListener{
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		setContentView(R.layout.language);
		
		for (LangOption lang_option : LangOption.values()) {
			CheckBox check_box = (CheckBox)findViewById(lang_option.getLangId());
			// findViewById returns null for an option with no checkbox in this layout, and such
			// options are skipped.
			if (check_box != null) {
				check_box.setOnClickListener(langOptionOnClickListener);
				check_box.setTag(lang_option);
			}
		}
		
		(findViewById(R.id.lang_select_confirm)).setOnClickListener( this );
		
	}
	

	View.OnClickListener langOptionOnClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			// Determine which language was selected.
  			LangOption lang_option = (LangOption)(v.getTag());
 
  			exclusivelySetOption(lang_option);
  			
  			// Update locale preference.
  			SharedPreferences shared_prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
  			SharedPreferences.Editor ed = shared_prefs.edit();
  			// Stores the enum constant name, which onResume parses back with valueOf.
  			ed.putString("locale_override", lang_option.name());
  			ed.commit();

  			
  			RouteMate.updateLanguage(getBaseContext());
  			
  			
  			// Restart the language selection screen.
  			restartIntent();
		}

		
	};
	
	public void onClick(View v) {
		
		// Close this screen with a successful result.
		Intent i = new Intent();

		// Each checkbox click has already saved the choice, so confirming only closes the screen.
		setResult(RESULT_OK, i);
		finish();
		
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		String lang = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("locale_override", "en");
		// valueOf throws if the stored string is not exactly a constant name, so the default "en"
		// must be one.
		LangOption selection = LangOption.valueOf(lang);

		exclusivelySetOption(selection);
		
		
	}
	
	
	private void restartIntent() {
		Intent intent = getIntent();
		// Starts a new instance from the same intent, then finishes this one, so only the
		// relaunched screen remains.
		startActivity(intent);
		finish();
	}
	
	private void exclusivelySetOption(LangOption selection) {
		
		// Ensure that checkbox is deselected for all languages except the language selected.
		for (LangOption lang_option : LangOption.values()) {
			CheckBox check_box = (CheckBox)findViewById(lang_option.getLangId());
			if (check_box != null) {
				// Comparing ordinals ticks only the selected option's box and clears every other
				// one.
				check_box.setChecked(lang_option.ordinal() == selection.ordinal());
			}
		}
		
		
	}
	
}

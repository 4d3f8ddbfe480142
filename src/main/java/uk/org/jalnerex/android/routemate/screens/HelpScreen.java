package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * A screen that shows its layout and closes when its OK button is pressed: the help screens and
 * the credits.
 */
public abstract class HelpScreen extends Activity implements View.OnClickListener {
	private final int layout;
	private final int okButton;

	protected HelpScreen(int layout, int okButton) {
		this.layout = layout;
		this.okButton = okButton;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		findViewById(okButton).setOnClickListener(this);
	}

	public void onClick(View v) {
		finish();
	}
}

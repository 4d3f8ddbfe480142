/*
 * Shows a route point's title and its picture, scaled to 120 pixels high and turned by the image's
 * stored orientation. TITLE and FILENAME come from the intent extras, and FILENAME is parsed as a
 * content URI and queried through MediaStore for ORIENTATION. The Back button just finishes the
 * screen.
 */
package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;

import uk.org.jalnerex.android.routemate.R;

public class Use_map_pointinfo extends Activity {
	
	private TextView title;
	private Button goToBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bitmap newPic;
		Uri uri;
		Matrix matrix = new Matrix();
		float scale;
		boolean showPic = false;
		int counter = 0;
		boolean loop = false;
		Cursor managedCursor;
		Bitmap origPic;

		super.onCreate(savedInstanceState);
    setContentView(R.layout.use_map_pointinfo);

    title = (TextView)findViewById(R.id.use_map_pointinfo_title);
    title.setText(getIntent().getExtras().getString("TITLE"));
    
    ImageView pic = (ImageView)findViewById(R.id.use_map_pointinfo_pic);
    goToBack = (Button)findViewById(R.id.use_map_pointinfo_back);
    goToBack.setOnClickListener(new View.OnClickListener() {
  		public void onClick(View view) {
  			finish();
  		}
  	});

		// Without FILENAME only the title is shown.
		if (getIntent().getExtras().getString("FILENAME") != null) {
			// retry a few times if loading the picture fails, e.g. out of memory
			do {
				loop = false;
				counter++;
				try {
					uri = Uri
							.parse(getIntent().getExtras().getString("FILENAME"));

					managedCursor = managedQuery(uri,
							new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
							null, null, null);

					// No row for the URI leaves showPic false, so no picture is shown and no retry
					// happens.
					if (managedCursor.moveToFirst())
						showPic = true;
					if (showPic) {
						// Collects garbage before decoding the full-size bitmap, which is the step
						// most likely to run out of memory.
						System.gc();
						Log.i(this.getLocalClassName(), "onCreate gc");
						origPic = MediaStore.Images.Media.getBitmap(
								getContentResolver(), uri);
						// ORIENTATION "0" keeps the image upright. Any other value rotates it
						// clockwise by that many degrees.
						if (managedCursor.getString(
								managedCursor
										.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION))
								.compareTo("0") == 0) {
							// Example: a 960-pixel-high image gives scale 0.125, so the result is
							// 120 pixels high with its width scaled by the same factor.
							scale = (float) 120 / origPic.getHeight();
							matrix.setScale(scale, scale);
							matrix.postRotate(0);
						} else {
							scale = (float) 120 / origPic.getHeight();
							matrix.setScale(scale, scale);
							matrix.postRotate(managedCursor.getFloat(managedCursor
									.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION)));
						}
						newPic = Bitmap.createBitmap(origPic, 0, 0, origPic
								.getWidth(), origPic.getHeight(), matrix, true);
						// Falls back to the placeholder drawable if the scaled bitmap is null.
						if (newPic == null)
							newPic = BitmapFactory.decodeResource(
									getResources(), R.drawable.placeholder);
						pic.setImageBitmap(newPic);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Throwable e) {
					loop = true;
					e.printStackTrace();
				}
				// The counter stops retries after the eleventh attempt.
				if (counter > 10)
					loop = false;
			} while (loop);
		}
	}
	
}

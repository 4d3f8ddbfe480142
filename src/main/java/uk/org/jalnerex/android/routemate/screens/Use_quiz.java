/*
 * Runs a three-picture quiz for one point of a route. The caller passes the list of points, the
 * position of the point being asked about and that point's title, and the user must tap the
 * picture that belongs to the point. onCreate puts the correct picture in a random slot, then
 * fills the other two slots with pictures of neighbouring points through loadPic, which marks each
 * slot as taken so no slot is written twice. A correct tap returns the title to the caller with
 * RESULT_OK and closes the screen; a wrong tap hides that picture and leaves the quiz open.
 */
package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.ImageToast;
import uk.org.jalnerex.android.routemate.R;

public class Use_quiz extends Activity {
	private String locTitle;
		
	/**
	 * Messages for the result toasts; setText fills them at the end of onCreate, before any tap
	 * can read them.
	 */
	private String correctTxt;
	private String wrongTxt;
	
	private ImageView pic1;
	private ImageView pic2;
	private ImageView pic3;

	/**
	 * Slot number, 1 to 3, that holds the correct picture; each click listener compares it with
	 * the slot number it captured.
	 */
	private int answer;
	/**
	 * True when the CHALLENGE extra is set; every point record in POINTS then carries one extra
	 * field, which the parsing loops skip.
	 */
	private boolean fancyIcons;
	
	/**
	 * One flag per slot, set by loadPic when it fills that slot; a set flag makes loadPic refuse
	 * the slot, so the retry loops pick another.
	 */
	private Boolean used1 = false;
	private Boolean used2 = false;
	private Boolean used3 = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.use_quiz);

		// get the extras stores
		locTitle = getIntent().getExtras().getString("LOCTITLE");
		
		pic1 = (ImageView) findViewById(R.id.use_quiz_pic1);
		pic2 = (ImageView) findViewById(R.id.use_quiz_pic2);
		pic3 = (ImageView) findViewById(R.id.use_quiz_pic3);
		
		ImageView pics[] = {pic1, pic2, pic3};
		
		int i = 1;
		for (final ImageView pic: pics) {
			// Each listener keeps its own slot number, 1 for pic1 up to 3 for pic3, matching the
			// range of answer.
			final int pos = i++;
			
			pic.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Toast toast;
					ImageView imView = new ImageView(Use_quiz.this);
					
					if (answer == pos) {
						toast = Toast.makeText(Use_quiz.this, correctTxt, Toast.LENGTH_LONG);	
						imView.setImageResource(R.drawable.ok);
						Intent intent = new Intent();
						intent.putExtra("LOCTITLE", locTitle);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						toast = Toast.makeText(Use_quiz.this, wrongTxt, Toast.LENGTH_LONG);
						imView.setImageResource(R.drawable.delete);
						// Hiding the wrong picture narrows the choice, and the remaining pictures
						// can still be tapped.
						pic.setVisibility(View.INVISIBLE);
					}
					
					ImageToast it = new ImageToast(toast, imView);
					
					it.show();						
				}
			});			
		}	
		
		ArrayList<String> picNames;
		int r;
		
		// POINTS is a flat list of strings read in fixed-size records: five unused fields, the
		// picture URI, the point's position as a decimal string and, in challenge mode, one more
		// field.
		picNames = getIntent().getExtras().getStringArrayList("POINTS");	
		
		int pos = getIntent().getExtras().getInt("POS");
		fancyIcons = getIntent().getExtras().getBoolean("CHALLENGE", false);
		int lastPos = 0;
		int readPos;
		String picName;
		
		Random rand = new Random();

		if (picNames != null){
			// find the correct answer
			for (Iterator<String> iter = picNames.iterator(); iter.hasNext();) {
				// Skips the first five fields of the record; a list whose length is not a whole
				// number of records ends in NoSuchElementException.
				iter.next();
				iter.next();
				iter.next();
				iter.next();
				iter.next();
				picName = iter.next(); // picture
				readPos = Integer.parseInt(iter.next());
				if (fancyIcons) {
					iter.next();
				}
								
				// The matching point's picture goes into a random slot r from 0 to 2, and answer
				// stores r + 1; for example, r = 1 puts it in pic2 and sets answer to 2.
				if (readPos == pos) {
					r = rand.nextInt(3);
					answer = r + 1;
					loadPic(picName, r);
				}	
				
				// lastPos ends as the highest position in the list, which the second pass uses to
				// tell whether the asked point is the last one.
				if (lastPos < readPos) {
					lastPos = readPos;
				}
			}
			
			// populate other points
			for (Iterator<String> iter = picNames.iterator(); iter.hasNext();) {	
				iter.next();
				iter.next();
				iter.next();
				iter.next();
				iter.next();
				picName = iter.next(); // picture
				readPos = Integer.parseInt(iter.next());
				if (fancyIcons) {
					iter.next();
				}
				
				// The two other pictures come from the nearest points: the two before it for the
				// last point, the two after it for point 1, otherwise one on each side. With
				// positions 1 to 5, POS 5 uses 3 and 4, POS 1 uses 2 and 3, and POS 3 uses 2 and
				// 4. The readPos != 0 checks keep position 0 out when the last point is 1 or 2.
				if (lastPos == pos) {
					if ((readPos == (pos - 2)) && (readPos != 0)) {
						// Tries random slots until loadPic finds a free one; the correct picture
						// already holds one slot, so two remain for these two pictures.
						while (loadPic(picName, rand.nextInt(3)) == false) {}
					} else if ((readPos == (pos - 1)) && (readPos != 0)) {
						while (loadPic(picName, rand.nextInt(3)) == false) {}
					}
				} else if (pos == 1) { 
					if ((readPos == (pos + 1))) {
						while (loadPic(picName, rand.nextInt(3)) == false) {}
					} else if ((readPos == (pos + 2))) {
						while (loadPic(picName, rand.nextInt(3)) == false) {}
					} 
				} else {
					if ((readPos == (pos - 1))) {
						while (loadPic(picName, rand.nextInt(3)) == false) {}
					} else if ((readPos == (pos + 1))) {
						while (loadPic(picName, rand.nextInt(3)) == false) {}
					} 
				}
			}
		}	
		
		Button bttn_bsl = (Button) findViewById(R.id.bsl);
		// The bsl button is shown only when the global setting allows it; otherwise GONE also
		// removes its space from the layout.
		if (Global.SETTING_DISPLAY_BSL){
			bttn_bsl.setVisibility(View.VISIBLE);
			bttn_bsl.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent videoIntent = new Intent(Use_quiz.this, Video.class);
					videoIntent.putExtra("VIDEO", Video.VIDEO_QUIZ);
					startActivity(videoIntent);
				}
			});
		}else{
			bttn_bsl.setVisibility(View.GONE);
		}
		setText();
	}

	/**
	 * Loads the picture at a content URI, scaled to 100 pixels high, into slot picNum (0 to 2) and
	 * returns true. It returns false without touching the view when that slot is already filled. A
	 * URI with no media row, or one that cannot be read, is shown as the placeholder drawable
	 * instead.
	 */
	protected Boolean loadPic(String picName, int picNum) {
		Bitmap bitmap=null;
		Uri selectedImage = Uri.parse(picName);
		
	    String[] orientationColumn ={MediaStore.Images.Media.ORIENTATION};
	    // Only whether this query finds a row is used here; a missing row leads to the
	    // placeholder.
	    Cursor cur = managedQuery(selectedImage, orientationColumn, null, null, null);
	    if (cur != null && cur.moveToFirst()) {
	        Matrix matrix = new Matrix();
	       
	        System.gc();
			Log.i(getLocalClassName(), "loadPic gc");
			
	        Bitmap tempBitmap;
			try {
				tempBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);

				// scale to a height of 100 pixels
		        float scaleFactor = 100f / tempBitmap.getHeight();
		        // The width scales by the same factor, keeping the aspect ratio: a 400 by 300
		        // picture gets 100/300 and becomes about 133 by 100.
		        matrix.postScale(scaleFactor, scaleFactor);
		        
				bitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), 
						matrix, true);
			} catch (FileNotFoundException e) {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder);
				e.printStackTrace();
			} catch (IOException e) {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder);
				e.printStackTrace();
			}
	    } else {
	    	bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder);
	    }
	    
    	// Any picNum other than 0 or 1 falls through to slot 3.
    	if (picNum == 0) {
    		 if (used1) {
    			 return false;
    		 } else {
    			 pic1.setImageBitmap(bitmap);
    			 used1 = true;
    		 }
    		 
    	 } else if (picNum == 1) {
   			 if (used2) {
   				 return false;
   			 } else {
   				 pic2.setImageBitmap(bitmap);
   				 used2 = true;
   			 }
   		 }
    	 else {
   			 if (used3) {
   				 return false;
   			 } else {
   				 pic3.setImageBitmap(bitmap);
   				 used3 = true;
   			 }
   		 }
    	
    	return true;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode){
			
			}
		}	
	}
	
	private void setText(){
		correctTxt = getResources().getString(R.string.well_done);
		wrongTxt = getResources().getString(R.string.try_again);
	}
}

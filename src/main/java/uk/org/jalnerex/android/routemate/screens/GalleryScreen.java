/*
 * Lets the user choose one of three pictures and returns a title for it to the caller. The Gallery
 * shows the images from ImageAdapter. Each selection change records the position and sets the
 * label to the matching string through setSelPicText. The left and right buttons move the
 * selection one step at a time. Use returns the label text as the TITLE extra with RESULT_OK, and
 * Cancel returns RESULT_CANCELED.
 */
package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import uk.org.jalnerex.android.routemate.ImageToast;
import uk.org.jalnerex.android.routemate.R;

public class GalleryScreen extends Activity {

	private Gallery gallery;
	private TextView text;
	/**
	 * The position last reported by the selection listener; Use reads it.
	 */
	private int selectedPos;
	private String selPicText;
	private Button use;
	private Button cancel;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.gallery);

		text = (TextView) findViewById(R.id.gallery_text);

		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(new ImageAdapter(this));
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	    {
	        public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
	        {
	            setSelPicText(position);
	            selectedPos = position;
	        }

	        public void onNothingSelected(AdapterView<?> parent)
	        {
	        	text.setText(selPicText);
	        }

	    });
		
		Button left = (Button) findViewById(R.id.gallery_btn_left);
		left.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Stops at position 0, and the right button stops at getCount() - 1, so the
				// selection never leaves the adapter range.
				if(gallery.getSelectedItemPosition() > 0) {
					gallery.setSelection(gallery.getSelectedItemPosition() - 1);
				}
			}
		});
		
		Button right = (Button) findViewById(R.id.gallery_btn_right);
		right.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Example: with three images at position 2, the test 2 < 2 fails and the selection
				// stays where it is.
				if(gallery.getSelectedItemPosition() < gallery.getCount() - 1) {
					gallery.setSelection(gallery.getSelectedItemPosition() + 1);
				}
				
			}
		});
		
		use = (Button) findViewById(R.id.gallery_use);
		use.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Positions 0 to 2 are the three adapter images; the returned title is whatever
				// setSelPicText last put in the label.
				if(selectedPos < 3){
				Bundle extras = new Bundle();
				
				extras.putString("TITLE", text.getText().toString());
				
				Intent mIntent = new Intent();
				mIntent.putExtras(extras);
				setResult(RESULT_OK, mIntent);
				finish();
				}
				else {
					Toast msg = Toast.makeText(GalleryScreen.this, selPicText, Toast.LENGTH_LONG);
					ImageView imageView = new ImageView(GalleryScreen.this);
					imageView.setImageResource(R.drawable.pick);
					ImageToast imageToast = new ImageToast(msg, imageView);
					imageToast.show();
				}
			}

			
		});
		
		cancel = (Button) findViewById(R.id.gallery_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent mIntent = new Intent();
				setResult(RESULT_CANCELED, mIntent);
				finish();
			}
			
		});
	}
	
	public class ImageAdapter extends BaseAdapter {
		
		private Context myContext;
		/**
		 * The order matters, because each index here must match the string index in setSelPicText;
		 * for example, position 1 shows friend and is titled meet_friend.
		 */
		private int[] myImageIds = {
				R.drawable.food,
				R.drawable.friend,
				R.drawable.crossroad
		 };
		
		public ImageAdapter(Context c) {
			myContext = c;
		}
		
		@Override
		public int getCount() {
			return myImageIds.length;
		}
	
		@Override
		public Object getItem(int position) {
			// Returns the boxed position, not the image resource.
			return position;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is built on every call, and convertView is never reused.
			ImageView i = new ImageView(myContext);
	
			i.setImageResource(myImageIds[position]);
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			// The box is 100 by 100 pixels, and FIT_XY stretches each image to fill it without
			// keeping its aspect ratio.
			i.setLayoutParams(new Gallery.LayoutParams(100, 100));
	
			return i;
		}
	}
	
	private void setSelPicText(int position) {
		if(position == 0){
			text.setText(getResources().getString(R.string.get_food));
		} else if(position == 1) {
			text.setText(getResources().getString(R.string.meet_friend));
		} else if(position == 2){
			text.setText(getResources().getString(R.string.cross_road));
		} else {
			// Any position past the three images falls back to the prompt to choose a picture.
			text.setText(getResources().getString(R.string.select_pic));
		}
	}
	
}

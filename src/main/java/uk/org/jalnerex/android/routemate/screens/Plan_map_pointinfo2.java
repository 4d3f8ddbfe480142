package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.R;

/**
 * Attaches a photo to a waypoint and returns the updated flat POINTS list to the caller. Each
 * waypoint is a run of 7 strings, or 8 when CHALLENGE is set.
 */
public class Plan_map_pointinfo2 extends Activity implements View.OnClickListener {
	
	private final static String JPEG_FILE_PREFIX = "IMG_";
    private final static String JPEG_FILE_SUFFIX = ".jpg";
    
	private Bundle mExtras;
	private String mCurrentPhotoPath;
	private String mNewPhotoPath;
	private ImageView mImageView;
	protected Uri mImageUri;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.plan_map_pointinfo2);
	    
	    if (savedInstanceState == null) {    	
	    	mExtras = getIntent().getExtras();
	    } else {
	    	// Edits go into mExtras (FILENAME), so restoring the saved copy keeps a chosen photo
	    	// across recreation.
	    	mExtras = savedInstanceState.getBundle("EXTRAS");
	    	// The camera's target, for a result that arrives after recreation.
	    	mNewPhotoPath = savedInstanceState.getString("NEW_PHOTO");
	    }
	    
	    mImageView = (ImageView) findViewById(R.id.plan_map_pointinfo2_pic);
	    mCurrentPhotoPath = mExtras.getString("FILENAME");
	    displayPhoto();
	    
	    
	    View btnSave = findViewById(R.id.plan_map_pointinfo2_next);
	    btnSave.setOnClickListener(this);
    
	    View btnCancel = findViewById(R.id.plan_map_pointinfo2_back);
	    btnCancel.setOnClickListener(this);
	    
	    View btnPic = findViewById(R.id.plan_map_pointinfo2_picbtn);
	    btnPic.setOnClickListener(this);
	    
	    Button bttn_bsl = (Button) findViewById(R.id.bsl);
	    if (Global.SETTING_DISPLAY_BSL)
	    {
	    	bttn_bsl.setVisibility(View.VISIBLE);
	    	bttn_bsl.setOnClickListener(this);
	    }
	    else
	    {
	    	bttn_bsl.setVisibility(View.GONE);
	    }
	    
	    Log.i(this.getLocalClassName(), "orientation: " + this.getRequestedOrientation());
	}

	public void onClick(View v) {
		
		boolean challenge = mExtras.getBoolean("CHALLENGE", false);
		// Waypoint run order is type, title, lat, lon, note, picture, position, plus an icon in
		// challenge mode.
		int wpItems = 7;
		if (challenge) {
			wpItems = 8;
		}
		
		switch (v.getId()) {
		
		case R.id.plan_map_pointinfo2_next:
		{
			
			//Now we have got the variables from the point info page and the image has been taken 
			//its time to create a list that the plan map can handle
			
			// waypoint details come in on stack first, most recent waypoint is at the top
			ArrayList<String> locationsList = mExtras.getStringArrayList("POINTS");
			//if in edit mode delete the old values in the list
			if (mExtras.getString("MODE").compareTo("EDIT") == 0) {
				// count ends just past the matching LON. With the type at index 7 (title 8, lat 9,
				// lon 10), count is 11 and count - 4 is 7.
				Iterator<String> iter = locationsList.listIterator();
				int count=0;
				//Iterate through the list to find the old lat/longs to delete
				while (iter.hasNext()) {
					String tmp = iter.next();
					count++;
					
					
					// If found delete them
					if (tmp == null || tmp.compareTo(String.valueOf(mExtras.getInt("LAT"))) != 0) {
						continue;
		            }
					
					tmp = iter.next();
					count++;
					
					if (tmp == null || tmp.compareTo(String.valueOf(mExtras.getInt("LON"))) != 0) {
						continue;
		            }
					
					break;
				}
				
				// Removing at the same index wpItems times works because each removal shifts the
				// rest of the run down into that slot.
				for (int i = 0; i < wpItems; i++) {
					locationsList.remove(count - 4); // back to the type field of the old waypoint
				}
			}
            
			//Add the waypoint info after is has been edited to the list and make sure the type is LOC_TYPE_POINT.
			locationsList.add(String.valueOf(Global.LOC_TYPE_POINT));                             // type
			// The field order must match what Plan_map_pointinfo_position reads: title right after
			// the LOC_TYPE_POINT type and the position as the seventh field.
			locationsList.add(mExtras.getString("TITLE"));                             // title
            locationsList.add(String.valueOf(mExtras.getInt("LAT")));      // latitude
            locationsList.add(String.valueOf(mExtras.getInt("LON")));     // longitude
            locationsList.add(null);                                                   // note
            locationsList.add(mExtras.getString("FILENAME"));                          // picture URL or file path
            locationsList.add(String.valueOf(mExtras.getInt("POS")));    // position in the list
            // The icon is the eighth field, and it is appended only in challenge mode so that runs
            // stay at wpItems entries.
            if (challenge) {
            	locationsList.add(mExtras.getString("ICON"));
            }
	    	
	    	Bundle bundle = new Bundle();
	    	bundle.putStringArrayList("POINTS", locationsList);
	    	bundle.putBoolean("CHALLENGE", challenge);
	    	Intent mIntent = new Intent();
		    mIntent.putExtras(bundle);
		    setResult(RESULT_OK, mIntent);
		    finish();
			break;
		}
		
		case R.id.plan_map_pointinfo2_back:
			//go back to the last page (point info) 
			Intent mIntent = new Intent();
		    setResult(RESULT_CANCELED, mIntent);
			finish();
			break;
			
		case R.id.plan_map_pointinfo2_picbtn:
			//lets the user pick an image from the camera or from the SD card of the device
			System.gc();
			Log.i(this.getLocalClassName(), "onClick gc");
			pickerDialog();
			break;
		case R.id.bsl:
			{
				Intent i = new Intent(this, Video.class);
				i.putExtra("VIDEO", Video.VIDEO_POINT_PIC);
				startActivity(i);
			}
			break;
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	    
	    // Result code is RESULT_OK 
	    if (resultCode == RESULT_OK) {
	        switch (requestCode) {
	        // The gallery result is a content URI string, which displayPhoto opens through the
	        // ContentResolver.
	        case Global.ACT_IMG_PICK:
	            
	            mCurrentPhotoPath = intent.getData().toString();
	            
	            displayPhoto();
	            mExtras.putString("FILENAME", mCurrentPhotoPath);
	            break;

	        case Global.ACT_IMG_TAKE:
	            
	            // A null path means the temp file could not be created, so there is nothing to
	            // scan.
	            if(mNewPhotoPath == null) break;
	            
	        	// The client connects in its own initializer. Scanning is asynchronous, so the
	        	// path and FILENAME are only updated in onScanCompleted.
	        	new MediaScannerConnection.MediaScannerConnectionClient() {
	        		private MediaScannerConnection msc = null;
	        		{
	        			msc = new MediaScannerConnection(getApplicationContext(), this); msc.connect();
	        		}
	        		public void onMediaScannerConnected() {
	        			msc.scanFile(mNewPhotoPath, null);
	        		}
	        		public void onScanCompleted(String path, Uri uri) {
	        			// The content URI replaces the file path so that displayPhoto can open it
	        			// like a gallery pick.
	        			mCurrentPhotoPath = uri.toString();
	        			msc.disconnect();
	        			
	        			Log.i(getLocalClassName(), "onActivityResult - path: " + mNewPhotoPath);
	        			Log.i(getLocalClassName(), "  converted to: " + mCurrentPhotoPath);
	        			
	        			// reset the new photo path here, because the scanning process is asynchronous
	        			mNewPhotoPath = null;
	        			mExtras.putString("FILENAME", mCurrentPhotoPath);
	        			
	        			// onScanCompleted does not run on the UI thread, so the ImageView update
	        			// is posted back to it.
	        			Plan_map_pointinfo2.this.runOnUiThread(new Runnable() {
	        				public void run() {
	        					displayPhoto();
	        				}
	        			});
	        		}
	        	};
	            
	            break;

	        default:
	            break;
	        } // switch
	    } // if
	} // onActivityResult
	
	private void displayPhoto() {
		Log.i(getLocalClassName(), "displayPhoto path: " + mCurrentPhotoPath);
	    
	    int targetW, targetH;
	    Bitmap bitmap = null;
	    
	    if(mCurrentPhotoPath != null) {
	    	
		    // Get the dimensions of the View
		    targetW = mImageView.getWidth();
		    targetH = mImageView.getHeight();
		    // Before layout the view has no size yet; the screen's size bounds it.
		    if ((targetW == 0) || (targetH == 0)) {
		    	targetW = getResources().getDisplayMetrics().widthPixels;
		    	targetH = getResources().getDisplayMetrics().heightPixels;
		    }
	        
	        try {
	        	Uri contentURI = Uri.parse(mCurrentPhotoPath);
	        	ContentResolver cr = getContentResolver();
	        	InputStream in = cr.openInputStream(contentURI);
		        // Get the dimensions of the bitmap
		        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		        
		        // The first pass reads only the dimensions and allocates no pixels.
		        bmOptions.inJustDecodeBounds = true;
		        BitmapFactory.decodeStream(in, null, bmOptions);
		        int photoW = bmOptions.outWidth;
		        int photoH = bmOptions.outHeight;
		
		        // Determine how much to scale down the image
		        int scaleFactor = 1;
		        if ((targetW > 0) && (targetH > 0)) {
		        	// For a 3264x2448 photo in a 480x320 view, min(6, 7) = 6, and the decoder
		        	// rounds this down to a power of two, 4. Using min keeps both sides at least
		        	// view size. A photo smaller than the view gives 0, which is treated as 1.
		        	scaleFactor = Math.min(photoW/targetW, photoH/targetH);	
		        }
		        
		        // Decode the image file into a Bitmap sized to fill the view
		        bmOptions.inJustDecodeBounds = false;
		        bmOptions.inSampleSize = scaleFactor;
		        bmOptions.inPurgeable = true;
		        
		        // The bounds pass consumed the stream, so it is reopened for the real decode.
		        in.close();
		        in = cr.openInputStream(contentURI);
		        bitmap = BitmapFactory.decodeStream(in, null, bmOptions);
		        in.close();
	        } catch (FileNotFoundException e) {
	        	Log.w(this.getLocalClassName(), "Photo \"" + mCurrentPhotoPath + "\" not found.");
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
	    }
	        
	    // The placeholder covers no path, a missing file, and a failed decode.
	    if(bitmap == null) {
	    	bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder);
	    }
	    
	    mImageView.setImageBitmap(bitmap);
	}
	
	private void pickerDialog() {
		String[] items = { "From Camera", "From SD Card" };
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, android.R.layout.select_dialog_item, items);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Image");
		builder.setAdapter(adapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) { // pick
																			// from
																			// camera
						if (item == 0) {
							Intent intent = new Intent(
									android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
						    
							try {
						
						    	// Get unique name based on timestamp
							    String timeStamp = (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date());
							    String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
							    // When getAlbumDir returns null, createTempFile falls back to the
							    // default temp directory.
							    File albumDir = getAlbumDir();
							    File imageFile = File.createTempFile(imageFileName,
							    		JPEG_FILE_SUFFIX, albumDir);
							    
							    mNewPhotoPath = imageFile.getAbsolutePath();
							    intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
						                Uri.fromFile(imageFile));
							    
						    } catch (IOException e) {
						    	e.printStackTrace();
						    	// The camera is still started, but without EXTRA_OUTPUT. The null
						    	// path makes the ACT_IMG_TAKE result handler do nothing.
						    	mNewPhotoPath = null;
						    	mCurrentPhotoPath = null;
						    }
						    
						    Plan_map_pointinfo2.this.startActivityForResult(intent, Global.ACT_IMG_TAKE);
							
						} else { // pick from file
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							Plan_map_pointinfo2.this.startActivityForResult(
									intent, Global.ACT_IMG_PICK);
						}
					} 
					} );
		
		AlertDialog dialog = builder.create();
		
		dialog.show();
	}
	
	private String getAlbumName() {
	    // Spaces in the app name become underscores in the album folder name.
	    return getString(R.string.app_name).replace(" ", "_");
	}
	
	private File getAlbumDir() {
	    File storageDir = null;
	    String cameraDir = "/dcim/";

	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        
	        storageDir = new File(Environment.getExternalStorageDirectory()
	                + cameraDir
	                + getAlbumName());
	
	        if (storageDir != null) {
	            // mkdirs returns false when the folder already exists, so exists() is what
	            // separates that case from a real failure.
	            if (! storageDir.mkdirs()) {
	                if (! storageDir.exists()){
	                    Log.d("CameraSample", "failed to create directory");
	                    return null;
	                }
	            }
	        }
	        
	    } else {
	        Log.v(getString(R.string.app_name), "External storage is not mounted READ/WRITE.");
	    }
	    
	    return storageDir;
	}
	
	@Override
	  protected void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	  outState.putBundle("EXTRAS", mExtras);
	  outState.putString("NEW_PHOTO", mNewPhotoPath);
	  }
}

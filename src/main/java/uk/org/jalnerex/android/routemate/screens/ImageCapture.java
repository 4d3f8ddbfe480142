package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.org.jalnerex.android.routemate.ImageToast;
import uk.org.jalnerex.android.routemate.R;

/**
 * Camera screen with two states, tracked by isPreviewRunning. In preview the buttons are take and
 * back; after a capture they are save and take another. The caller passes a FILENAME extra; if it
 * names an existing image, that image is deleted when the new one is saved. The new image's URI is
 * returned as FILENAME. Started by a camera request (ACTION_IMAGE_CAPTURE), it saves the picture
 * into the request's EXTRA_OUTPUT instead of into a new media store row.
 */
public class ImageCapture extends Activity implements SurfaceHolder.Callback, View.OnClickListener{

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    
    private byte[] imageData;
    
    /**
     * SS is milliseconds, at least two digits, so pictures taken within the same second usually
     * get different titles.
     */
    private SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd-HHmmssSS");
    private String filename;
    private OutputStream fileOutputStream;
    private boolean isPreviewRunning = false;
    private Uri target = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private Uri prevUri;
    private Uri currentUri;
    private Uri output;
    
    private Button btn_back;
    private Button btn_take;
    
    /**
     * Only logs. The raw image data is not used.
     */
    Camera.PictureCallback mPictureCallbackRaw = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera cam) {
            Log.i(getClass().getSimpleName(), "PICTURE CALLBACK RAW: " + data);
        }
    };
    
    /**
     * Capture ends here. The JPEG bytes are kept for a later save, and clearing isPreviewRunning
     * switches onClick into save/discard mode.
     */
    Camera.PictureCallback mPictureCallbackJpeg = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera cam) {
        	Log.i(getClass().getSimpleName(), "mPictureCallbackJpeg: onPictureTaken");
            imageData = data;
            Log.i(getClass().getSimpleName(), "PICTURE CALLBACK JPEG");
            Log.i(getClass().getSimpleName(), " data.length = " + data );
            setButtonTextSave();
            isPreviewRunning = false;
        }
    };

    Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        	
            Log.i(getClass().getSimpleName(), "SHUTTER CALLBACK");
        }
    };      
    

    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.cam);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        surfaceView = (SurfaceView)findViewById(R.id.cam_surface);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Set before the surface exists so that the first surfaceChanged sets up and starts the
        // preview.
        isPreviewRunning = true;
        
        // Check to see if a file was passed.
        if ( getIntent().getExtras().getString("FILENAME") != null && getIntent().getExtras().getString("FILENAME").compareTo("null") != 0 )
        {
        	Uri uri = Uri.parse(getIntent().getExtras().getString("FILENAME"));
        	File file = new File(uri.getPath());
        	
        	// prevUri is set only if a file exists at the URI's path; otherwise saving deletes
        	// nothing.
        	if ( file.exists() )
        	{
        		prevUri = uri;
        		Log.w(getClass().getSimpleName(), "onCreate prevFilename exists: " + prevUri.getPath() );
        	}
        }
        
        output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        btn_back = (Button)findViewById(R.id.cam_back);
        btn_back.setOnClickListener(this);

        btn_take = (Button)findViewById(R.id.cam_take);
        btn_take.setOnClickListener(this);
        
        
        setButtonTextTake();
        
    }
    
    /**
     * Click handler for the take/save and back buttons.
     */
    public void onClick(View v) 
    {
    	Log.i(getClass().getSimpleName(), "onClick" );
    	
    	switch ( v.getId() )
    	{
    		case R.id.cam_take:
    			if ( isPreviewRunning )
    			{
    				Log.i(getClass().getSimpleName(), "cam_take pressed; preview running" );
   					try
    				{
    					Date date = new Date();
    					filename = "IMG_" + timeStampFormat.format(date);
    					ContentValues values = new ContentValues();	
           				values.put(Images.Media.TITLE, filename);
           				values.put(Images.Media.DESCRIPTION, "Image capture by Route Mate");
           				values.put(Images.Media.MIME_TYPE, "image/jpeg");
           				values.put(Images.Media.ORIENTATION, 0);
    					// A MediaStore row is created before the picture is taken, unless the
    					// caller gave a target. Save writes into it, and "take another" deletes a
    					// row made here. If this throws, the capture is still attempted.
    					currentUri = output != null ? output : getContentResolver().insert(target, values);
    					Log.i(getClass().getSimpleName(), "Save location will be " + currentUri.getPath() );
    				} catch ( Exception ex ) {
    					ex.printStackTrace();
    					Log.e(getClass().getSimpleName(), ex.getMessage(), ex );
    				}
    				try 
    				{
    		        	// Returns at once; the shutter, raw and JPEG callbacks arrive later.
    		        	camera.takePicture(mShutterCallback, mPictureCallbackRaw, mPictureCallbackJpeg);
    		        	Log.i(getClass().getSimpleName(), "Picture captured" );
    				} catch( RuntimeException ex ) {
    					Log.e(getClass().getSimpleName(), ex.getMessage(), ex );
    				}
    			}
    			else
    			{
    				Log.i(getClass().getSimpleName(), "cam_take pressed; preview not running" );
    				String saveFailedTxt = getResources().getText(R.string.save_pic_failed).toString();
    				try
    				{
    					// Needs both currentUri and imageData from the last capture; a failure
    					// here goes to the save-failed toast.
    					fileOutputStream = getContentResolver().openOutputStream(currentUri);
           				
           				fileOutputStream.write(imageData);
           				fileOutputStream.flush();
           				fileOutputStream.close();
           				
       					// Replace the previously saved image, once the new one is written.
    					if ( prevUri != null )
    					{
    						getContentResolver().delete(prevUri, null, null);
    					}
           				
           				String realPath = getRealPathFromURI(currentUri);
           				Log.i(getClass().getSimpleName(), "SAVED!!! " + currentUri.toString());
           				Log.i(getClass().getSimpleName(), "SAVED!!! " + realPath);
           				// Inform the media scanner of the new file.
                        Uri data = Uri.parse("file://" + realPath );
           		       	Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
           		       	mediaScanIntent.setData(data);  
           		       	sendBroadcast(mediaScanIntent);  
           		        
    					
           		        Bundle extras = new Bundle();
    					extras.putString("FILENAME",  currentUri.toString() );
    					Intent mIntent = new Intent();
    					mIntent.putExtras(extras);
    					setResult( RESULT_OK, mIntent);
    					finish();
   					} catch (Exception ex) {
   						ex.printStackTrace();
    					Toast toast = Toast.makeText(this, saveFailedTxt, Toast.LENGTH_LONG);
    					ImageView imView = new ImageView(this);
    					imView.setImageResource(R.drawable.save_failed);
    					ImageToast imageToast = new ImageToast(toast, imView);
    					imageToast.show();
   					} catch( Throwable ex ) {
   						ex.printStackTrace();
    					Toast toast = Toast.makeText(this, saveFailedTxt, Toast.LENGTH_LONG);
    					ImageView imView = new ImageView(this);
    					imView.setImageResource(R.drawable.save_failed);
    					ImageToast imageToast = new ImageToast(toast, imView);
    					imageToast.show();
   					}
    			}
    		break;
    		case R.id.cam_back:
    			if ( isPreviewRunning )
    			{
    				setResult( RESULT_CANCELED );
    				finish();
    			}
    			else
    			{	
    				// Discards the unsaved capture: drops its pending row, unless it is the
    				// caller's target, and returns to the preview.
    				if (output == null && currentUri != null)
    					getContentResolver().delete(currentUri, null, null);
    				currentUri = null;
    				setButtonTextTake();
    				isPreviewRunning = true;
    				camera.startPreview();
    			}
    		break;
    	}
    	Log.i(getClass().getSimpleName(), "onClick complete" );
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
   
    }
    
    @Override
    protected void onResume()
    {
    	Log.i(getClass().getSimpleName(), "onResume" );
        super.onResume();
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop()
    {
    	Log.i(getClass().getSimpleName(), "onStop" );
        super.onStop();
    }


	public void surfaceCreated(SurfaceHolder holder) 
	{
		Log.i(getClass().getSimpleName(), "surfaceCreated" );
		try
		{
			camera = Camera.open();
			// As in onCreate, so that surfaceChanged starts the preview again on a surface made
			// anew after a pause.
			isPreviewRunning = true;
		} catch (Exception e ) {
			Log.e(getClass().getSimpleName(), "surfaceCreated Camera.open() failed: " + e );
			// Without a camera there is nothing to show or take.
			finish();
		}
	}

	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		Log.i(getClass().getSimpleName(), "surfaceChanged; start" );
		if ( isPreviewRunning && camera != null )
		{
			Log.i(getClass().getSimpleName(), "surfaceChanged; preview running" );
			// The preview is stopped before its parameters and display are changed, then restarted
			// below.
			camera.stopPreview();
			setButtonTextTake();
			
			
	        /* set preview size */
			Camera.Parameters params = camera.getParameters();
	        // Reapplies the camera's current preview size; the surface width and height are not
	        // used.
	        params.setPreviewSize(params.getPreviewSize().width,
	            params.getPreviewSize().height);
	        camera.setParameters(params);
	        
			try {
				camera.setPreviewDisplay(holder);
			} catch( IOException e ) {
				e.printStackTrace();
				Log.e(getClass().getSimpleName(), "surfaceChanged error: " + e.getLocalizedMessage() );
			}
			camera.startPreview();
			isPreviewRunning = true;
		}
		Log.i(getClass().getSimpleName(), "surfaceChanged; end" );
	}

	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		Log.i(getClass().getSimpleName(), "surfaceDestroyed" );
		// Releasing lets other apps open the camera; surfaceCreated opens it again.
		if ( camera != null )
		{
			camera.stopPreview();
			isPreviewRunning = false;
			camera.release();
		}
		Log.i(getClass().getSimpleName(), "surfaceDestroyed: camera.released" );
		// Drops the captured bytes and the stream reference so their memory can be freed.
		imageData = null;
		fileOutputStream= null;
		System.gc();
		
		Log.i(getLocalClassName(), "surfaceDestryed gc");
	}
	
	private void setButtonTextTake()
	{
		btn_back.setText(R.string.back);
		btn_take.setText(R.string.pic_take);
	}
 

	private void setButtonTextSave()
	{
		btn_back.setText(R.string.pic_take_another);
		btn_take.setText(R.string.save);
	}
    
	/**
	 * Returns the file path stored for a MediaStore row; the row must exist. The activity manages
	 * the cursor, so it is not closed here.
	 */
	public String getRealPathFromURI(Uri contentUri) {
	    String [] proj={Images.Media.DATA};
	    Cursor cursor = managedQuery( contentUri,
	                    proj, // Which columns to return
	                    null,       // WHERE clause; which rows to return (all rows)
	                    null,       // WHERE clause selection arguments (none)
	                    null); // Order-by clause (ascending by name)
	    int column_index = cursor.getColumnIndexOrThrow(Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	}
}

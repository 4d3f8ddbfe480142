package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import uk.org.jalnerex.android.routemate.FileOperations;
import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.ImageToast;
import uk.org.jalnerex.android.routemate.R;

/**
 * The screen prompts the user to enter a name for a new route.  
 * A check is performed with FileOperations.getFileList() 
 * to ensure this name is unique and not already used as a different filename.
 * Once all is accepted, a new activity is created (Plan_start_add) which allows 
 * the user to enter data concerning the new route.
 */

public class Plan_route_name extends Activity implements View.OnKeyListener, View.OnClickListener {
	
	private EditText routeName;
	private Bundle extras;
	
    public void onCreate(Bundle savedInstanceState) {
	    
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.plan_route_name);
        
        
        /*
         * Retrieve the Bundle info.
         * Link back the EditText fields from the activity layout as well as the 
         * on-screen buttons, then set the appropriate Listeners.
         */
        extras = getIntent().getExtras();
        
        // The OnKeyListener screens the typed name before it is used as a filename; see onKey.
        routeName = (EditText) findViewById(R.id.plan_route_name);
        routeName.setOnKeyListener(this);
        
        findViewById(R.id.plan_route_name_next).setOnClickListener(this);
        findViewById(R.id.plan_route_name_back).setOnClickListener(this);
        
     // Display BSL
        
        Button bttn_bsl = (Button)findViewById(R.id.bsl);
        if (Global.SETTING_DISPLAY_BSL){
        	bttn_bsl.setVisibility(View.VISIBLE);
        	bttn_bsl.setOnClickListener(this);
        }else{
        	bttn_bsl.setVisibility(View.GONE);
        }
        
        
    }

    
    /**
     * Only ACTION_DOWN is checked, so the matching key-up still reaches the field, but the period
     * itself is never inserted.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {

    	// If the '.' key is pressed, this is returned as an alert message, 
    	// and a boolean 'true' is returned meaning the '.' is not logged in the EditText field.
    	
    	boolean returnValue = false;

    	if (event.getAction() == KeyEvent.ACTION_DOWN) {
    		switch(keyCode) {
    		
    			case KeyEvent.KEYCODE_PERIOD:    
    				
    				showImageToast(R.string.character_not_allowed); /*Error*/
    				returnValue = true;
    			    break;

    		}
    	}
    	
    	return returnValue;
    }

    
    public void onClick(View v) {
    	
    	switch (v.getId()) {
        
    		case R.id.bsl:
            	
            	Intent mIntentVid = new Intent(this, Video.class);
            	mIntentVid.putExtra("VIDEO", Video.VIDEO_PLAN_NAME);
            	startActivity(mIntentVid);

            	break;
    	
	    	case R.id.plan_route_name_back:
	    		
	    		Intent mIntent = new Intent();

	    		setResult(RESULT_OK, mIntent);			
	    		finish();
	    		break;
	    		
	    	case R.id.plan_route_name_next:
	    				
	    		/*
	    		 * Check if current filename already exists using FileOperations.getFileList().
	    		 * If the filename exists already, throw an Alert - see below.
	    		 * If not, then take user to the Plan_start_add screen.
	    		 */
	            
	    		Boolean nameExists = false;
	    		
	    		String[] filenames = FileOperations.getFileList(this);
	    		
	    	    // If getFileList returns null, no name counts as a duplicate.
	    	    if (filenames != null) {
	    	    	for (int idx = 0; idx < filenames.length; idx++) {
	    	    		// The check is exact and case-sensitive against "<name>.route", so "Walk"
	    	    		// and "walk.route" are treated as different names.
	    	    		if (filenames[idx].compareTo(routeName.getText().toString() + ".route") == 0) {
	    	    			nameExists = true;
	    	    			// Setting idx to the array length ends the loop at the first match;
	    	    			// later entries are not compared.
	    	    			idx = filenames.length;
	                    }
	    	    	}
	    	    }
	    	    
	    	    if (nameExists == true) {	/*Error*/
	        		
	        		showImageToast(R.string.name_exists);
	        		
	    	    } else if (routeName.getText().toString().contains(".")) {	/*Error*/
	    	    	// A soft keyboard sends no key events, so a typed or pasted '.' is caught here.
	    	    	showImageToast(R.string.character_not_allowed);
	    	    } else {
	    	    	
		    		// The duplicate check runs before this empty check, so an empty name only gets
		    		// this prompt if no file is named ".route".
		    		if (routeName.getText().toString().compareTo("") != 0) {
		    			
		    			/*
		        		 * Bundle information, then create new activity called Plan_start_add.
		        		 */
		    			
		    			Intent mIntent2 = new Intent(this, Plan_start_add.class);
		    			// The filename is added to the Bundle received from the caller, and that
		    			// same Bundle is forwarded with everything it already carried.
		    			extras.putString("FILENAME", routeName.getText().toString());
		    			mIntent2.putExtras(extras);
		    			// Request code ACT_PLAN_START_ADD is matched in onActivityResult below.
		    			startActivityForResult(mIntent2, Global.ACT_PLAN_START_ADD);
		    			
		    		} else {
		    			
		    			showImageToast(R.string.route_name_prompt);	/*Error*/
		    			
		    		}
	    	    }    
	            break;
	        default:
	        	showImageToast(R.string.exit);	/*Error*/
	        	break;
    	}
    }
    
    private void showImageToast(int resId) {
    	String string = getString(resId);
 
		// An empty resource string shows no toast at all.
		if (string.length() > 0) {
			
			Toast toastAct = Toast.makeText(this, string, Toast.LENGTH_LONG);
			ImageView toastImg = new ImageView(this);
			toastImg.setImageResource(R.drawable.error);
    	
			ImageToast it = new ImageToast(toastAct, toastImg);
			it.show();
    	
		}
	}
    
    
  /*
   * This method is called when the childActivity Plan_start_add finishes
   */
          
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    
	  	super.onActivityResult(requestCode, resultCode, data);
        
    	// ACT_FINISH is the "return to menu" result; any other result, including RESULT_OK from Back,
    	// leaves this screen open.
    	if (resultCode == Global.ACT_FINISH) {
    		
	    	switch(requestCode) {

	    		/*
	    		 * If the child activity returns the menu result, this screen is closed 
	    		 * and the same result is passed on.
	    		 */
	    		
	    		case Global.ACT_PLAN_START_ADD:
	    			setResult(Global.ACT_FINISH);            			
	    			finish();
	    			break;
	    			
	    	    default:
	    	    	break; 
	    	}
    	}
    } 
    

    protected void onSaveInstanceState(Bundle outState) {
    
    	super.onSaveInstanceState(outState);
	    // The extras are saved under the key "EXTRAS"; onCreate reads its extras from the intent.
	    outState.putBundle("EXTRAS", extras);
    }


}

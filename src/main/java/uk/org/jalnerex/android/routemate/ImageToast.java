package uk.org.jalnerex.android.routemate;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Shows an image to the left of the toast's text by wrapping the toast's view in a horizontal
 * layout.
 */
public class ImageToast 
{ 
 private Toast toast; 
 private ImageView image; 
 public ImageToast(Toast toast, ImageView imageView) 
 { 
  this.toast = toast; 
  this.image = imageView; 
 } 
 public void show() 
 { 
  // A second show reuses the layout that the first one built.
  if (image.getParent() == null) { 
  // The text view must be read before setView replaces it.
  View textV = toast.getView(); 
  //Use a layout 
  LinearLayout lay = new LinearLayout(toast.getView().getContext()); 
  lay.setOrientation(LinearLayout.HORIZONTAL); 
  //Add your icon first 
  lay.addView(image); 
  //Add your toast textView 
  lay.addView(textV); 
  toast.setView(lay); 
  } 
  toast.show(); 
 } 
}// END ImageToast class

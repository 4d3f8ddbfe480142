/*
 * Holds the views of one point info box (the TransparentBox, its layout, picture, title, button
 * row and two buttons) together, so callers can pass them around as one object. It only keeps
 * references, and each getter returns the stored view unchanged.
 */
package uk.org.jalnerex.android.routemate;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TransPointInfoBox {
	private TransparentBox box;
	private LinearLayout layout;
	private ImageView pic;
	private TextView title;
	private LinearLayout btnLayout;
	private Button view;
	private Button next;
	
	public TransPointInfoBox(TransparentBox box, LinearLayout layout, ImageView pic,
			TextView title, LinearLayout btnLayout, Button view, Button next){
		this.box = box;
		this.layout = layout;
		this.pic = pic;
		this.title = title;
		this.btnLayout = btnLayout;
		this.view = view;
		this.next = next;
	}
	
	public TransparentBox getBox(){return box;}
	public LinearLayout getLayout(){return layout;}
	public ImageView getPic(){return pic;}
	public TextView getTitle(){return title;}
	public LinearLayout getBtnLayout(){return btnLayout;}
	public Button getView(){return view;}
	public Button getNext(){return next;}
}

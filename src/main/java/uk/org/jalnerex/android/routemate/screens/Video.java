/*
 * Plays one bundled help video chosen by the integer "VIDEO" extra, which callers set to one of
 * the VIDEO_ constants, as Use_quiz does with VIDEO_QUIZ. onCreate only lays out the screen and
 * registers this activity as the surface callback. The clip is picked, prepared and started in
 * surfaceCreated, once a surface exists to draw on. The single MediaPlayer field is shared by that
 * callback, the back button and onDestroy: either the button or the completion listener finishes
 * the activity, and onDestroy then releases the player.
 */
package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import java.io.IOException;

import uk.org.jalnerex.android.routemate.R;

public class Video extends Activity implements SurfaceHolder.Callback {
    
   /**
    * One player for the life of the activity; surfaceCreated resets and reloads it, and onDestroy
    * releases it.
    */
   public MediaPlayer mp = new MediaPlayer();
   public SurfaceView sv = null;
   SurfaceHolder holder = null;
   

   

   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
       super.onCreate(savedInstanceState);

       setContentView(R.layout.video);
       
       sv = (SurfaceView) findViewById(R.id.vid_surface);
       holder = sv.getHolder();
       holder.addCallback(this);
       // Push buffers are the surface type older Android versions need for video output; later
       // versions choose it themselves and ignore this call.
       holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
       
       back = (Button) findViewById(R.id.vid_btn1);
       back.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               // Stopping before finish ends playback at once rather than leaving sound running
               // while the screen closes.
               mp.stop();
               finish();
           }
       });
   }
   
   private Button back;

	/**
	 * Codes passed in the VIDEO extra; each selects one raw clip in surfaceCreated, so a new clip
	 * needs both a constant here and a case there.
	 */
	public static final int VIDEO_BSL_DAYS = 1;
	public static final int VIDEO_ARRIVED_AT_DEST = 2;
	public static final int VIDEO_CANT_FIND_ADD = 3;
	public static final int VIDEO_CANT_FIND_EMERC = 4;
	public static final int VIDEO_EMERGENCY_CONTACT = 5;
	public static final int VIDEO_FIRST_TRIP = 6;
	public static final int VIDEO_GO_TO_START = 7;
	public static final int VIDEO_LATE_ENTER = 8;
	public static final int VIDEO_LATE_SUGGEST= 9;
	public static final int VIDEO_LATE = 10;
	public static final int VIDEO_LOAD = 11;
	public static final int VIDEO_MAIN = 12;
	public static final int VIDEO_PLAN_END_ADD = 13;
	public static final int VIDEO_PLAN_END_TIME = 14;
	public static final int VIDEO_PLAN_NAME = 15;
	public static final int VIDEO_PLAN_START_ADD = 16;
	public static final int VIDEO_PLAN_START_TIME = 17;
	public static final int VIDEO_PLAN = 18;
	public static final int VIDEO_POINT_ORDER = 19;
	public static final int VIDEO_POINT_PIC = 20;
	public static final int VIDEO_POINT_TITLE = 21;
	public static final int VIDEO_QUIZ = 22;
	public static final int VIDEO_ROUTE_NAME_USED = 23;
	public static final int VIDEO_SAVE_ROUTE = 24;
	public static final int VIDEO_SAVE_SAME_NEW_NAME = 25;
	
   public void surfaceCreated(SurfaceHolder holder) 
   {
       AssetFileDescriptor afd = null;
   	   // Maps the code to its raw resource; openRawResourceFd returns a descriptor with an offset
   	   // and length because the clip sits inside the package file.
   	   switch(getIntent().getExtras().getInt("VIDEO")){
	       case VIDEO_BSL_DAYS: afd = getResources().openRawResourceFd(R.raw.alarm_days);
	       break;
	       case VIDEO_ARRIVED_AT_DEST: afd = getResources().openRawResourceFd(R.raw.arrived_at_dest);
	       break;
	       case VIDEO_CANT_FIND_ADD: afd = getResources().openRawResourceFd(R.raw.cant_find_address);
	       break;
	       case VIDEO_CANT_FIND_EMERC: afd = getResources().openRawResourceFd(R.raw.cant_find_contact);
	       break;
	       case VIDEO_EMERGENCY_CONTACT: afd = getResources().openRawResourceFd(R.raw.emergency_contact);
	       break;
	       case VIDEO_FIRST_TRIP: afd = getResources().openRawResourceFd(R.raw.first_trip);
	       break;
	       case VIDEO_GO_TO_START: afd = getResources().openRawResourceFd(R.raw.goto_start);
	       break;
	       case VIDEO_LATE_ENTER: afd = getResources().openRawResourceFd(R.raw.late_enter);
	       break;
	       case VIDEO_LATE_SUGGEST: afd = getResources().openRawResourceFd(R.raw.late_suggest);
	       break;
	       case VIDEO_LATE: afd = getResources().openRawResourceFd(R.raw.late);
	       break;
	       case VIDEO_LOAD: afd = getResources().openRawResourceFd(R.raw.load);
	       break;
	       case VIDEO_MAIN: afd = getResources().openRawResourceFd(R.raw.main);
	       break;
	       case VIDEO_PLAN_END_ADD: afd = getResources().openRawResourceFd(R.raw.plan_end_add);
	       break;
	       case VIDEO_PLAN_END_TIME: afd = getResources().openRawResourceFd(R.raw.plan_end_time);
	       break;
	       case VIDEO_PLAN_NAME: afd = getResources().openRawResourceFd(R.raw.plan_name);
	       break;
	       case VIDEO_PLAN_START_ADD: afd = getResources().openRawResourceFd(R.raw.plan_start_add);
	       break;
	       case VIDEO_PLAN_START_TIME: afd = getResources().openRawResourceFd(R.raw.plan_start_time);
	       break;
	       case VIDEO_PLAN: afd = getResources().openRawResourceFd(R.raw.plan);
	       break;
	       case VIDEO_POINT_ORDER: afd = getResources().openRawResourceFd(R.raw.point_order);
	       break;
	       case VIDEO_POINT_PIC: afd = getResources().openRawResourceFd(R.raw.point_pic);
	       break;
	       case VIDEO_POINT_TITLE: afd = getResources().openRawResourceFd(R.raw.point_title);
	       break;
	       case VIDEO_QUIZ: afd = getResources().openRawResourceFd(R.raw.quiz);
	       break;
	       case VIDEO_ROUTE_NAME_USED: afd = getResources().openRawResourceFd(R.raw.route_name_used);
	       break;
	       case VIDEO_SAVE_ROUTE: afd = getResources().openRawResourceFd(R.raw.save_route);
	       break;
	       case VIDEO_SAVE_SAME_NEW_NAME: afd = getResources().openRawResourceFd(R.raw.save_same_new_name);
	       break;
		}
       
       
       
       // The display is attached before prepare so that decoded frames go to this surface.
       mp.setDisplay(sv.getHolder());
       
       try 
       {
           // A surface made again after a pause sets the player up afresh.
           mp.reset();
           // The offset and length pick the clip's bytes out of the descriptor, which covers the
           // whole package file.
           mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
           mp.prepare();
           // setDataSource keeps its own reference to the data, so the caller may close the asset
           // descriptor once that call has returned.
           afd.close();
           
       } 
       catch (IllegalArgumentException e) 
       {
           e.printStackTrace();
       } 
       catch (IllegalStateException e) 
       {
           e.printStackTrace();
       } 
       catch (IOException e) 
       {
           e.printStackTrace();
       }

       mp.start();

       // When the clip plays to its end the screen closes itself, returning to whichever screen
       // started it.
       mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
           public void onCompletion(MediaPlayer player) {
               finish();
           }
       });
       
   }
   
   /**
    * No work is done when the surface changes size or is destroyed; the player is released
    * with the screen.
    */
   @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}

	/**
	 * Runs whether the screen was closed by the back button, by completion or by the system, so
	 * each of those exits releases the player.
	 */
	@Override
	protected void onDestroy() {
		// The player holds the decoder until it is released.
		mp.release();
		super.onDestroy();
	}
}

/*
 * Reads, writes, lists and deletes the app's files, both in its private files directory and under
 * a RouteMate folder on external storage. Route data is kept as files sharing a base name with the
 * extensions .route, .json and .gpx, so listing strips extensions and deleting a route also
 * removes the matching .json and .gpx files. The external-storage read and save methods record
 * their outcome in the shared toast_msg field, and showMessage displays whatever that field holds,
 * so a message must be set before it is shown. Extension handling goes through
 * getFileExtensionName and stripFileExtension, which split at the last dot.
 */
package uk.org.jalnerex.android.routemate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * File management functions, reading, writing, storage, etc.
 */
public class FileOperations {
	
	private static final String APP_FOLDER = "RouteMate";
	/**
	 * Holds the last outcome text from readFileFromSD or saveFileToSD; showMessage displays it, so
	 * it must be set first.
	 */
	private static String toast_msg;


	/**
	 * isFilenameValid - true if the path can be resolved to a canonical path
	 */
	public static boolean isFilenameValid(String file)
	{
	    File f = new File(file);
	    boolean ok = false;
	    try 
	    {
	        // getCanonicalPath throws IOException when the path cannot be resolved, which leaves
	        // ok false; the file itself need not exist.
	        f.getCanonicalPath();
	        ok=true;
	    }
	    catch (IOException e) {}
	    return ok;
	}	
	
	/**
	 * readInternal
	 * @param context
	 * @param file_name
	 * @return string containing contents of file, or null if it could not be read
	 */
	public static String readInternal(Context context, String file_name)
	{
	       String File_contents = null;
	       StringBuilder buf=new StringBuilder();
	       // Resolves the name inside the app's private files directory, the same place
	       // openFileOutput in saveInternal writes to.
	       File file = new File(context.getFilesDir(), file_name);
	       try {
	    	   FileReader fileReader = new FileReader(file);
	    	   BufferedReader bufferedReader = new BufferedReader(fileReader);
	           String line;
	           while ((line = bufferedReader.readLine()) != null) {
	               // Each line gets a newline appended, so the result always ends with one even if
	               // the file did not, and an empty file gives an empty string rather than null.
	               buf.append(line).append("\n");
	           }
	           fileReader.close();
	           File_contents = buf.toString();
	       } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    
	       return File_contents;
	}
	
	/**
	 * readFileFromSD
	 * @param context
	 * @param file_name
	 * @return string containing contents of file, or null if it could not be read
	 */
	public static String readFileFromSD(Context context, String file_name)
	{
	       toast_msg = "Read failed\n";
	       boolean success = false;
	       File sdCard = Environment.getExternalStorageDirectory();
	       // Reads straight from the RouteMate folder, not from the routes, data or debug
	       // subfolders that the save methods write into.
	       File file = new File(sdCard.getAbsolutePath() + "/" + APP_FOLDER + "/" + file_name);
	       StringBuilder buf=new StringBuilder();
	       try {
	    	   FileReader fileReader = new FileReader(file);
	    	   BufferedReader bufferedReader = new BufferedReader(fileReader);
	           String line;
	           while ((line = bufferedReader.readLine()) != null) {
	               buf.append(line).append("\n");
	           }
	           fileReader.close();
	           // On success returns at once, so no toast is shown; only failures reach the message
	           // below.
	           return buf.toString();
	       } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	       
	       // success is still false here, so the error icon is always used, with the current
	       // storage state text appended to the failure message.
	       toast_msg += storageState();
	       showMessage(context, (success ? R.drawable.ok: R.drawable.error));
	    
	       return null;
	}

	
	public static boolean doesFileExist(Activity activity, String file_name)	{
		// getFileStreamPath resolves the name in the private files directory without creating
		// anything.
		File file = activity.getFileStreamPath(file_name);
		return file.exists();
	}

	public static boolean challengeExists(Activity activity)	{
		String routes[] = getFileList(activity);
		boolean challenge = false;
		// Stops at the first file whose extension is exactly "json"; "x.JSON" would not count,
		// since the comparison is case-sensitive.
		for (String file_name: routes)	{
			if (getFileExtensionName(file_name).contentEquals("json"))	{
				challenge = true;
				break;
			}
		}
		return challenge;
	}
	    
	public static String[] getFileList(Activity activity) {
		String[] files;
		File file;
		file = activity.getFilesDir();
		files = file.list();
		return files;
	}
	
	public static String[] getRouteFileList(Activity activity, String extension) {
		String[] files;
		ArrayList<String> routes;
		routes = new ArrayList<String>();
		
		files = FileOperations.getFileList(activity);
		// Only exact, case-sensitive extension matches are kept, and they are returned without
		// their extension: with extension "route", "home.route" yields "home" while "home.gpx" is
		// skipped.
		for (String file_name: files)	{
			String ext = FileOperations.getFileExtensionName(file_name);
			if (ext.contentEquals(extension))	{
				routes.add(FileOperations.stripFileExtension(file_name));
			}
		}

		return routes.toArray(new String[0]);
	}
	
	public static void deleteRoute(Activity activity, String file_name) {
		Log.i("FileOperations", 
				activity.getLocalClassName() + " deleteRouteName " + file_name);
		// The .route file is deleted unconditionally and its result logged, whereas the .json and
		// .gpx companions are removed only if they exist.
		File file = new File(activity.getFilesDir(), file_name + ".route");
		Boolean deleted = file.delete();
		Log.i("FileOperations", 
				activity.getLocalClassName() + " deleteRouteName " + file_name + ".route deleted: " + deleted.toString());
		deleteJson(activity, file_name);
		deleteGpx(activity, file_name);
	}

	public static void deleteGpx(Activity activity, String file_name) {
		File file = new File(activity.getFilesDir(), file_name + ".gpx");
		if (file.exists())	{
			Boolean deleted = file.delete();
			Log.i("FileOperations", 
					activity.getLocalClassName() + " deleteRouteName " + file_name + ".gpx deleted: " + deleted.toString());
		}
	}

	public static void deleteJson(Activity activity, String file_name) {
		File file = new File(activity.getFilesDir(), file_name + ".json");
		if (file.exists())	{
			Boolean deleted = file.delete();
			Log.i("FileOperations", 
					activity.getLocalClassName() + " deleteRouteName " + file_name + ".json deleted: " + deleted.toString());
		}
	}

	
	/**
	 * dumpFileToSD - useful for debugging ONLY! 
	 * @param context
	 * @param file_name
	 */
	public static void dumpFileToSD(Context context, String file_name) {


        // Reads the file from private storage and hands its text to the three-argument overload.
        String file_content_string = readInternal(context, file_name);
		dumpFileToSD(context, file_name, file_content_string);
	}	
	
	public static void dumpFileToSD(Context context, String file_name, String file_content_string) {


    	@SuppressLint("SimpleDateFormat") 
        String date = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.getDefault()).format(new Date());

        // Keeps the extension but inserts a timestamp before it: "track.gpx" becomes "track_" plus
        // the yyyy-MM-dd_HH-mm stamp plus ".gpx", and a name with no dot gets ".txt".
        String ext = getFileExtensionName(file_name);
        if (ext.length() == 0)	{
        	ext = "txt";
        } else	{
        	file_name = stripFileExtension(file_name);
        }
        
        file_name += "_" + date + "." + ext;
        // Each caller class gets its own folder under debug, named after the context's simple
        // class name.
        String target_folder = "/debug/"+context.getClass().getSimpleName();
        // saveFileToSD sets toast_msg before showMessage reads it, and this single line keeps that
        // order.
        showMessage(context, (saveFileToSD(context, file_name, file_content_string, target_folder) ? R.drawable.ok: R.drawable.error));
	}
	
	
	
    /**
     * Pairs an icon image with a short toast carrying toast_msg and shows them through ImageToast.
     */
    private static void  showMessage(Context context, int res){
    	ImageView view = new ImageView(context);
		view.setImageResource(res);
		Toast toast=Toast.makeText(context, toast_msg, Toast.LENGTH_SHORT);
		ImageToast it=new ImageToast(toast,view);
		it.show();
    }


	/**
	 * saveInternal
	 * @param context
	 * @param file_name
	 */
	public static void saveInternal(Context context, String file_name, String file_content_string)
	{
	   try {
		   // MODE_PRIVATE replaces any existing file of that name; failures are only printed, so
		   // the caller cannot tell a write failed.
		   FileOutputStream outputStream = context.openFileOutput(file_name, Context.MODE_PRIVATE);
	       OutputStreamWriter output_stream_writer = new OutputStreamWriter(outputStream);
	       output_stream_writer.write(file_content_string);
	       output_stream_writer.flush();
	       output_stream_writer.close();
		    
		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    
	}
	
	/**
	 * saveFileToSD 
	 * @param context
	 * @param file_name
	 * @return boolean, true = success, false = failure
	 */
	public static boolean saveFileToSD(Context context, String file_name, String file_content_string)
	{
        boolean success = false;
        String target_folder = "data";
        String ext = getFileExtensionName(file_name);
        // Only the exact lower-case extension "route" goes to routes: "home.route" lands in
        // RouteMate/routes, while "home.gpx" or "notes" go to RouteMate/data.
        if ("route".equals(ext))	{
        	target_folder = "routes";
        }
        success = saveFileToSD(context, file_name, file_content_string, target_folder);
        return success;
	}

	/**
	 * saveFileToSD 
	 * @param context
	 * @param file_name
	 * @return boolean, true = success, false = failure
	 */
	public static boolean saveFileToSD(Context context, String file_name, String file_content_string, String target_folder)
	{
        boolean success = false;
        toast_msg = "Save failed\n";
        
	   // Writing is attempted only in the MEDIA_MOUNTED state; any other state leaves success
	   // false and appends the storageState text to the failure message.
	   if (storageIsWriteable())	{
	       File sdCard = Environment.getExternalStorageDirectory();
		   							// /mnt/sdcard/RouteMate/target_folder
	       File dir = new File (sdCard.getAbsolutePath() + "/" + APP_FOLDER + "/" + target_folder);
	       // Creates RouteMate and the target folder if missing; if that fails, the FileWriter
	       // below throws and the exception message is added to toast_msg.
	       dir.mkdirs();
	       File routeFile = new File(dir, file_name);
	       try {

	    	   // FileWriter truncates an existing file, so saving replaces earlier content rather
	    	   // than appending.
	    	   FileWriter out = new FileWriter(routeFile);
	    	   BufferedWriter bufferedWriter = new BufferedWriter(out);
	    	   bufferedWriter.write(file_content_string);
	    	   bufferedWriter.flush();
	    	   bufferedWriter.close();
	    	   toast_msg = "Save Success.\nWriting to " + routeFile.getAbsolutePath();
		       success = true;
		    } catch (IOException e) {
			    e.printStackTrace();
			    toast_msg += e.getLocalizedMessage();
		    }
        }	else	{
        	toast_msg += storageState();
        }
	    
	    return success;
	}
	
	public static boolean storageIsWriteable()	{
        boolean success = false;
        String state = Environment.getExternalStorageState();
        // Only a read/write mount counts as writeable; read-only or absent storage gives false.
        if (Environment.MEDIA_MOUNTED.equals(state))	{
        	success = true;
        }
        return success;
	}
	
	public static boolean storageIsReadable()	{
        boolean success = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	    	success = true;
        }
        return success;
	}
	
	/**
	 * Get file extension
	 * @param file_name
	 * @return
	 */
	public static String getFileExtensionName(String file_name) {
		String ext = "";
		// Splits at the last dot: "a.b.route" gives "route", ".hidden" gives "hidden", "name."
		// gives an empty extension, and a name with no dot gives an empty string.
		int i = file_name.lastIndexOf(".");
		if (file_name.contains("."))	{
			ext = file_name.substring(i+1, file_name.length());
		}
		return ext;
	}

	/**
	 * strip file extension
	 * @param file_name
	 * @return filename without extension
	 */
	public static String stripFileExtension(String file_name) {
		String filename = file_name;
		// With "a.b.route" this returns "a.b"; a name without a dot comes back unchanged, and
		// ".hidden" becomes an empty string.
		int i = file_name.lastIndexOf(".");
		if (file_name.contains("."))	{
			filename = file_name.substring(0, i);
		}
		return filename;
	}


	/**
	 * Maps each known storage state to a sentence for messages; a state not listed here returns
	 * null.
	 */
	public static String storageState() {
    	String state = Environment.getExternalStorageState();
    	String msg = null;
    	if (Environment.MEDIA_BAD_REMOVAL.equals(state)) {
    		msg = "The SD card was removed before it was unmounted.";
    	} else if (Environment.MEDIA_CHECKING.equals(state)) {
    		msg = "The SD card is present and being disk-checked";
    	} else if (Environment.MEDIA_MOUNTED.equals(state)) {
    		msg = "The SD card is present and mounted at its mount point with read/write access.";
    	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    		msg = "The SD card is present and mounted at its mount point with read only access.";
    	} else if (Environment.MEDIA_NOFS.equals(state)) {
    		msg = "The SD card is present but is blank or is using an unsupported filesystem";
    	} else if (Environment.MEDIA_REMOVED.equals(state)) {
    		msg = "The SD card is not present.";
    	} else if (Environment.MEDIA_SHARED.equals(state)) {
    		msg = "The SD card is present not mounted, and shared via USB mass storage.";
    	} else if (Environment.MEDIA_UNMOUNTABLE.equals(state)) {
    		msg = "The SD card is present but cannot be mounted.";
    	} else if (Environment.MEDIA_UNMOUNTED.equals(state)) {
    		msg = "The SD card is present but not mounted.";
    	}

    	return msg;
	}

}

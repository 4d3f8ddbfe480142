package uk.org.jalnerex.android.routemate.screens;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.org.jalnerex.android.routemate.FileOperations;
import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.R;

/**
 * Route list screen. On pick it reads the route (or, in challenge mode, its JSON file) into a flat
 * string list and hands it to the next screen. A result code of ACT_FINISH from that screen closes this
 * one and is passed up.
 */
@SuppressWarnings("deprecation")
public class Load extends ListActivity {

	private CustomIconAdapter listAdapter;
	private String[] routeFiles;
	private Button goToBack;
	private boolean challenge;
	private String selectedFilename = null;
	private int mode;

	// On Create

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.load);

		// Assign passed plan state (plan new or plan open)

		mode = getIntent().getExtras().getInt("MODE");
		challenge = getIntent().getExtras().getBoolean("CHALLENGE");

		// Get list for page

		getListView();


		// Get route names from file system

		String fileType;
		// An intent without CHALLENGE reads as false, as when Plan opens this screen, so only
		// "route" files are listed.
		if (getIntent().getExtras().getBoolean("CHALLENGE"))
			fileType = "json";
		else
			fileType = "route";

		routeFiles = FileOperations.getRouteFileList(this, fileType);

		// Define list adapter to display cool icon background image

		listAdapter = new CustomIconAdapter(this,
				R.layout.icon_list_item, routeFiles);
		setListAdapter(listAdapter);

		// Defining the long click to manage route list

		if (Global.isRouteManAllowed){

			ListView list = getListView();
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

					// The adapter was built from this same array, so the position indexes it
					// directly.
					final String filenameToManage = routeFiles[position];

					CharSequence route_list_menu_title = getResources().getText(R.string.route_list_menu_title);
					CharSequence route_list_menu_do_nothing = getResources().getText(R.string.route_list_menu_do_nothing);
					CharSequence route_list_menu_reset = getResources().getText(R.string.route_list_menu_reset);
					CharSequence route_list_menu_delete = getResources().getText(R.string.route_list_menu_delete);

					CharSequence route_action_reset_alert_title = getResources().getText(R.string.route_action_reset_alert_title);
					CharSequence route_action_reset_alert_text = getResources().getText(R.string.route_action_reset_alert_text);
					CharSequence route_action_delete_alert_title = getResources().getText(R.string.route_action_delete_alert_title);
					CharSequence route_action_delete_alert_text = getResources().getText(R.string.route_action_delete_alert_text);

					CharSequence yes = getResources().getText(R.string.yes);
					CharSequence no = getResources().getText(R.string.no);

					// The order must match the switch cases in the handler below: 0 do nothing, 1
					// reset, 2 delete.
					final CharSequence[] items = {route_list_menu_do_nothing, route_list_menu_reset, route_list_menu_delete };

					AlertDialog.Builder builder = new AlertDialog.Builder(Load.this);
					builder.setTitle(route_list_menu_title);
					builder.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int item) {

							switch (item) {

							// Do nothing

							case 0:
								dialog.dismiss();
								break;

								// Reset the route

							case 1:

								AlertDialog.Builder builder = new AlertDialog.Builder(Load.this);

								builder.setTitle(route_action_reset_alert_title);

								// The "#" in the string resource is replaced by the route name.
								String alert_text = route_action_reset_alert_text.toString().replace("#",	filenameToManage);
								builder.setMessage(alert_text)									
								.setCancelable(false)
								.setPositiveButton(yes,
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface confirmDialog,final int id) {
										// Reset only deletes the recorded track; the planned route
										// stays. routeFiles is not re-read, so finishing the
										// screen is what makes the list reflect the change on the
										// next open.
										FileOperations.deleteGpx(Load.this, filenameToManage);
										listAdapter.notifyDataSetChanged();
										confirmDialog.dismiss();
										Load.this.finish();
									}
								})
								.setNegativeButton(no,
										new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface confirmDialog,
											final int id) {
										confirmDialog.dismiss();
									}
								});
								AlertDialog alert = builder.create();
								alert.show();
								break;

								// Delete the route

							case 2:

								AlertDialog.Builder builder2 = new AlertDialog.Builder(Load.this);

								builder2.setTitle(route_action_delete_alert_title);

								String alert_text2 = route_action_delete_alert_text.toString().replace("#",	filenameToManage);
								builder2.setMessage(alert_text2)									
								.setCancelable(false)
								.setPositiveButton(yes,
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface confirmDialog,final int id) {
										// routeFiles still holds the deleted name until the screen
										// is reopened, which finish() forces.
										FileOperations.deleteRoute(Load.this, filenameToManage);
										listAdapter.notifyDataSetChanged();
										confirmDialog.dismiss();
										Load.this.finish();
									}
								})
								.setNegativeButton(no,
										new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface confirmDialog,
											final int id) {
										confirmDialog.dismiss();
									}
								});
								AlertDialog alert2 = builder2.create();
								alert2.show();
								break;
							}
						}
					});

					// Open the main menu

					AlertDialog alert = builder.create();
					alert.show();

					return true;
				}
			});

		}

		// Defining goToBack button

		goToBack = (Button) findViewById(R.id.load_back);
		goToBack.setOnClickListener(new View.OnClickListener() {

			// On Click

			public void onClick(View view) {
				setResult(RESULT_OK);
				Load.this.finish();
			}
		});

		// Defining bsl menu toggle functionality

		Button bttn_bsl = (Button) findViewById(R.id.bsl);

		if (Global.SETTING_DISPLAY_BSL) {

			bttn_bsl.setVisibility(View.VISIBLE);

			bttn_bsl.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// Opening a video activity

					Intent i = new Intent(Load.this, Video.class);
					i.putExtra("VIDEO", Video.VIDEO_LOAD);
					Load.this.startActivity(i);
				}
			});
		} else {
			bttn_bsl.setVisibility(View.GONE);
		}

		setText();
	}

	// List item click functionality

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent i;
		Bundle mBundle = new Bundle();

		// Assign the route name fot selected route

		selectedFilename = routeFiles[position];

		String fileType;
		// JSON is used only in challenge mode and only when a matching .json file exists;
		// otherwise the .route file is read.
		if (FileOperations.doesFileExist(this, selectedFilename + ".json") && challenge)
			fileType = "json";
		else
			fileType = "route";


		//get the content

		String file_content = FileOperations.readInternal(this, selectedFilename + "." + fileType);

		// Process the file contents if any

		if (file_content != null) {
			StringTokenizer st;
			ArrayList<String> readLocations = new ArrayList<String>();

			if (fileType == "json"){
				try {

					// contact, name and waypoints are required: a missing one throws, and the
					// catch leaves CHALLENGE unset and POINTS holding whatever was added before
					// the failure.
					JSONObject route = new JSONObject(file_content);

					route.optString("status");
					route.optString("source");
					String contact = route.getString("contact");
					route.getString("name");
					route.optString("original_name","");
					JSONArray waypoints = route.getJSONArray("waypoints");

					mBundle.putString("CONTACT_NAME", contact);

					// Eight values per point (type, title, lat, lng, time, img, idx, icon), unlike
					// the seven of a route file. A missing time or img becomes the text "null".
					for(int loop = 0;loop < waypoints.length();loop++){
						JSONObject wp = waypoints.getJSONObject(loop);
						readLocations.add(wp.getString("type"));
						readLocations.add(wp.getString("title"));
						readLocations.add(wp.getString("lat"));
						readLocations.add(wp.getString("lng"));
						readLocations.add(wp.optString("time","null"));
						readLocations.add(wp.optString("img","null"));
						readLocations.add(wp.getString("idx"));
						readLocations.add(wp.getString("icon"));
					}

					mBundle.putBoolean("CHALLENGE", true);



				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else{
				// StringTokenizer skips empty lines, so blank lines are not counted. The first
				// line is the contact; then come groups of seven lines. A short last group makes
				// nextToken throw NoSuchElementException.
				st = new StringTokenizer(file_content.trim(), "\n");

				// Put the contact (a contact id) in as a string

				mBundle.putString("CONTACT_NAME", st.nextToken());

				// Extract each set of seven lines per point and put them in the location list

				while (st.hasMoreTokens()) {
					String typeString = st.nextToken();
					readLocations.add(typeString);
					readLocations.add(st.nextToken());
					readLocations.add(st.nextToken());
					readLocations.add(st.nextToken());
					readLocations.add(st.nextToken());
					readLocations.add(st.nextToken());
					String posString = st.nextToken();
					// We are using the location index to display type of challenge
					if (Integer.parseInt(typeString) == Global.LOC_TYPE_END) posString = "-1";
					readLocations.add(posString);
				}

			}

			// Put the list in the bundle with the LOAD flag and pass through to the next intent

			mBundle.putBoolean("LOAD", true);
			mBundle.putStringArrayList("POINTS", readLocations);
		}

		// Request codes differ by mode so onActivityResult can tell the callers apart. Mode ACT_PLAN
		// goes to Plan_start_add; ACT_USE and any other mode go to Use_map.
		mBundle.putString("FILENAME", selectedFilename);
		mBundle.putInt("MODE", mode);

		// Intent definitions for 'modes'

		if (mode == Global.ACT_PLAN) {

			// To plan_start_add

			i = new Intent(this, Plan_start_add.class);
			i.putExtras(mBundle);
			startActivityForResult(i, Global.ACT_PLAN_START_ADD);
		} else if (mode == Global.ACT_USE) {

			// To use_map

			i = new Intent(this, Use_map.class);
			i.putExtras(mBundle);
			startActivityForResult(i, Global.ACT_USE_MAP);
		}

		else {
			i = new Intent(this, Use_map.class);
			i.putExtras(mBundle);
			startActivityForResult(i, Global.ACT_TRAIN_MAP);
		}
	}

	// Set the text

	private void setText() {

		TextView title = ((TextView) findViewById(R.id.load_title));
		title.setText(R.string.open_route);

		TextView instr = ((TextView) findViewById(R.id.load_instr));
		instr.setText(R.string.load_instr);

		goToBack.setText(R.string.back);
	}

	// Follow through OnActivityResult for sub-activities

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only ACT_FINISH unwinds; RESULT_OK or a cancel leaves this list open.
		if (resultCode == Global.ACT_FINISH) {

			switch (requestCode) {

			case Global.ACT_PLAN_START_ADD:

				setResult(Global.ACT_FINISH);
				Load.this.finish();
				break;

			case Global.ACT_USE_MAP:

				setResult(Global.ACT_FINISH);
				Load.this.finish();
				break;

			case Global.ACT_TRAIN_MAP:

				setResult(Global.ACT_FINISH);
				Load.this.finish();
				break;
			}
		}
	}

	// List adapter marking routes that already have a recorded track

	public class CustomIconAdapter extends ArrayAdapter<String> {
		/**
		 * Marks each route by whether a "<name>.gpx" file exists in the app's file directory.
		 */
		private CharSequence [] filenames;

		public CustomIconAdapter(Context context, int textViewResourceId,
				String[] filenames) {
			super(context, textViewResourceId, filenames);
			this.filenames = filenames;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.icon_list_item, parent, false);
			TextView label = (TextView) row.findViewById(R.id.load_route_name);
			label.setText(filenames[position]);

			ImageView icon = (ImageView) row.findViewById(R.id.icon);

			File gpxFile = getContext().getFileStreamPath(filenames[position] + ".gpx");
			boolean hasRecordedRoute = gpxFile.exists();

			icon.setImageResource(hasRecordedRoute ? R.drawable.from : R.drawable.unrecorded);

			return row;
		}
	}	
}

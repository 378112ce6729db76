/*
 * Keeps a local cache of switch icons under the app's files directory in step with the server. It
 * reads the numeric subdirectory names of switch_icons and sends them to the API, so the reply
 * lists only icons not yet stored. For each returned number it creates number/on and number/off
 * directories and downloads one PNG into each. Work is queued through enqueueWork with job id 4
 * and runs on JobIntentService's background thread, so the blocking network calls are allowed.
 */
package lt.lanlelin.protegus_gmseg.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import app.api.SecurityApiClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.SwitchIconsResult;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetSwitchIcons extends JobIntentService {

	/**
	 * The whole response is read into memory before writing, and the target file is created before
	 * the first byte is read. An error is logged and removes the icon's number directory, so that
	 * number is asked for again on the next run.
	 */
	private void downloadFile(String fileURL, String saveDir) {
    	try {
    		// Create a URL for the desired page
            URL url = new URL(fileURL);

            URLConnection ucon = url.openConnection();
            try (BufferedInputStream in = new BufferedInputStream(ucon.getInputStream());
                 FileOutputStream out = new FileOutputStream(saveDir)) {

                // Bytes are copied one at a time into memory. The BufferedInputStream keeps these
                // single-byte reads from going to the connection each time.
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

                int current = 0;
                while ((current = in.read()) != -1) {
                    byteStream.write(current);
                }

                byte[] imageData = byteStream.toByteArray();

                // Write the bytes in file
                out.write(imageData);
            }
    	} catch (Exception e) {
    		log(e.getMessage());
    		// saveDir has the form number/side/icon.png, so two getParentFile calls reach the
    		// number directory, e.g. .../switch_icons/7/on/icon.png becomes .../switch_icons/7.
    		File iconFolder = new File(saveDir).getParentFile().getParentFile();
    		// Each side directory is emptied first, because File.delete removes only empty
    		// directories.
    		for (File side : iconFolder.listFiles()) {
    			new File(side, "icon.png").delete();
    			side.delete();
    		}
    		iconFolder.delete();
        }
    }
	
	public static void enqueueWork(Intent i, Context context) {
        // JobIntentService needs one fixed job id per service class. The other services here use 2
        // and 3.
        enqueueWork(context, IntentServiceGetSwitchIcons.class, 4, i);
    }
	
	@Override
    protected void onHandleWork(Intent i) {
		downloadSwitchIcons(i);
    }

	protected void downloadSwitchIcons(Intent intent) {
		if(intent != null) {

			// File(parent, child) joins the two paths, so the leading slash still resolves inside
			// the files directory.
			File folder = new File(getApplicationContext().getFilesDir(), "/switch_icons");

			if(!folder.exists()) {
				// mkdir creates a single level, which is enough because the files directory
				// already exists.
				if(!folder.mkdir()) {
					log("Could not create switch icon folder. Cannot download any icons.");
					return;
				}
			}

			// Jau atsisiustu ikonu numeriai (katalogu pavadinimai)
			File[] files = folder.listFiles();

			List<Integer> iconsAvailable  = new ArrayList<>();
			int[] arr;

			// Directories whose names are not numbers are logged and skipped, so they never reach
			// the list sent to the server.
			for (File inFile : files) {
				if (inFile.isDirectory()) {
					try {
						int dirNumber = Integer.parseInt(inFile.getName());
						iconsAvailable.add(dirNumber);
					} catch(Exception e) {
						if(e.getMessage() == null) {
							log("Ikonos katalogo numeris negeras. Klaidos teksto nera.");
						} else {
							log("Ikonos katalogo numeris negeras: " + e.getMessage());
						}
					}

				}
			}

			int length = iconsAvailable.size();

			// The API call takes an int array, so the list is copied. For example, directories
			// "3", "7" and "tmp" give {3, 7}.
			arr = new int[length];
			for (int i = 0; i < length; i++) {
				arr[i] = iconsAvailable.get(i);
			}

			Call<SwitchIconsResult> call = SecurityApiClient.getApi().getSwitchIcons(arr);

			try {
				log("Getting switch icons...");
				Response<SwitchIconsResult> response = call.execute();

				if (response.isSuccess()) {
					log("Success");

					SwitchIconsResult obj = response.body();
					String ic = obj.getIcons();

					// This stops before JSON parsing, since "[]" is not a JSON object and would
					// make the JSONObject constructor throw.
					if(ic.equals("[]") || ic.equals("")) {
						log("No new icons to download.");
						return;
					}


					// The icons text is a JSON object keyed by icon number as a string. Each value
					// holds the on image under "1" and the off image under "0".
					JSONObject iconObj = new JSONObject(obj.getIcons());

					for(int iconNumber : obj.getNumbers()) {
						log("Handle icon number " + iconNumber);

						// getJSONObject throws if a listed number has no entry, which ends the
						// whole loop through the outer catch; icons already handled stay on disk.
						JSONObject icon = iconObj.getJSONObject(String.valueOf(iconNumber));

						// check if new icon directory exists, create if not
						File iconFolder = new File(getApplicationContext().getFilesDir(), "/switch_icons/" + iconNumber);
						log("Check dir " + iconFolder.getPath());

						if(!iconFolder.exists()) {
							log("Creating...");
							iconFolder.mkdir();
						}

						// The result of mkdir is not checked, so existence is tested again before
						// using the directory.
						if(iconFolder.exists() && iconFolder.isDirectory()) {
							log("Good");

							// create new switch on directory
							File iconFolderOn = new File(iconFolder.getPath(), "/on");
							log("Check dir " + iconFolderOn.getPath());

							if(!iconFolderOn.exists()) {
								log("Creating...");
								iconFolderOn.mkdir();
							}

							if(iconFolderOn.exists() && iconFolderOn.isDirectory()) {
								log("Good");

								// dowload icon here
								log("Downloading image file " + icon.getString("1").replace(".svg", ".png") + " ...");

								// The base URL can be replaced through the icons.url system
								// property. The server names an .svg file, and the .png of the
								// same name is fetched instead, e.g. "lamp_on.svg" becomes
								// "lamp_on.png" appended to the base.
								downloadFile(System.getProperty("icons.url", "https://m.web.alarm-panel.example//") + icon.getString("1").replace(".svg", ".png"), iconFolderOn.getPath() + "/icon.png");

								log("Done");
							}

							// create new switch off directory
							File iconFolderOff = new File(iconFolder.getPath(), "/off");
							log("Check dir " + iconFolderOff.getPath());

							if(!iconFolderOff.exists()) {
								log("Creating...");
								iconFolderOff.mkdir();
							}

							if(iconFolderOff.exists() && iconFolderOff.isDirectory()) {
								log("Good");

								// dowload icon here
								log("Downloading image file " + icon.getString("0").replace(".svg", ".png") + " ...");

								// The same steps as for "on", but for the off image stored under
								// key "0".
								downloadFile(System.getProperty("icons.url", "https://m.web.alarm-panel.example//") + icon.getString("0").replace(".svg", ".png"), iconFolderOff.getPath() + "/icon.png");

								log("Done");
							}
						}
					}
				} else {
					log("Failed");
				}
			} catch (Exception e) {
				// Any failure in the call or the parsing stops the run; directories created before
				// it stay in place.
				log(e.getMessage());
			}
		}
	}

	private void log(String message) {
	}

}

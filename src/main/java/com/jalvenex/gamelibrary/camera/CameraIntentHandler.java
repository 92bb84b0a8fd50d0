/*
 * Launches the system camera so it writes a full-size photo to a "_large.jpg" file. When the
 * result comes back OK, a background task shrinks the photo, writes it to a ".jpg" file beside the
 * original, deletes the large file and queues a "camera" action response on the game service. The
 * constructor must run first because it prepares the directory and target file whose Uri getIntent
 * passes to the camera. A toast reports success or failure once the task finishes.
 */
package com.jalvenex.gamelibrary.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.jalvenex.gamelibrary.GameService;
import com.jalvenex.gamelibrary.IntentHandler;
import com.jalvenex.gamelibrary.R;
import com.jalvenex.gamelibrary.connection.model.ActionMessageResponse;
import com.jalvenex.gamelibrary.helper.BitmapScaler;
import com.jalvenex.gamelibrary.helper.InfoHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CameraIntentHandler extends IntentHandler {
	private static final int IMAGE_REQUEST = 100;

	private Uri fileUri;
	private File dir;
	/**
	 * Target dimensions for shrinking; imgWidth of 800 is also the height above which a photo gets
	 * rescaled.
	 */
	private int imgWidth = 800;
	private int imgHeight = 600;
	private Context theContext;
	
	public CameraIntentHandler(Context context, GameService gameService, String id) {
		super(context, gameService, id);
		
		theContext = context;
		
		setCode(IMAGE_REQUEST);
		
		try {
			// The file name joins the game id and handler id, so each handler writes its own file;
			// if an IOException occurs, fileUri stays null and getIntent passes that null.
			dir = new File(InfoHelper.getMainDirectory(context), "/cameraupload/");
			dir.mkdirs();

			File file = new File(InfoHelper.getMainDirectory(context), "/cameraupload/" + gameService.getGameId() + "-" + id + "_large.jpg");
			file.createNewFile();
			fileUri = Uri.fromFile(file);		
		}
		catch (IOException e) {
			e.printStackTrace();
		}		
	}

	@Override
	public Intent getIntent() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, this.fileUri);
		return intent;
	}


	/**
	 * Returns null for a null path or for any exception; otherwise it returns what BitmapScaler
	 * produces for a required size of 1024.
	 */
	public static Bitmap decodeFile(String path){
		Bitmap bitmap = null;
		try {
			if(path != null){
				// The BitmapScaler does the actual scaling.
				final int REQUIRED_SIZE=1024;
				BitmapScaler bs = new BitmapScaler(new File(path), REQUIRED_SIZE);
				bitmap = bs.getScaled();
			}
 		      
        } catch (Exception e) {}
		
		return bitmap;
	}
	
	@Override
    public boolean handleIntent(int resultCode, Intent data) {
    	// Only RESULT_OK starts processing, and any other result code falls through and returns
    	// false.
    	if ((resultCode == Activity.RESULT_OK)) {
    		try{
    			AsyncTask<String, String, String> task = new AsyncTask<String, String, String>(){

					@Override
					protected String doInBackground(String... params) {
						Boolean fileShrunk = false;
						try{
							String filePath = fileUri.getPath();
							
							// If decoding yields null, the getHeight call below throws, and the
							// catch renames the large file to .jpg and returns null.
							Bitmap b = decodeFile(filePath);
							
							// Derives the smaller file's name, so "3-cam_large.jpg" becomes
							// "3-cam.jpg".
							filePath = filePath.replace("_large.jpg", ".jpg");
							
							float height = b.getHeight();
							float width = b.getWidth();
							float ratio = width/height;
							float desiredWidth = imgWidth;
							float desiredHeight = imgHeight;
							
							
							// JPEG quality used when compressing, whether or not the bitmap was
							// rescaled.
							int quality = 70;
							
							// For a 768×1024 portrait, height 1024 exceeds 800 and the ratio is
							// 0.75; 0.75×600=450 is below 800, so the targets swap to 600×800 and
							// the bitmap becomes 600×800. A 1024×768 landscape is left unscaled.
							if (height > imgWidth) {
								if (ratio*desiredHeight < desiredWidth) {
									desiredWidth = imgHeight;
									desiredHeight = imgWidth;
								}
								b = Bitmap.createScaledBitmap(b, (int) (ratio*desiredHeight), (int) desiredHeight, true);
							}
							
							ByteArrayOutputStream baos = null;
							
							baos = new ByteArrayOutputStream();
							// The compressed bytes stay in baos and are used both for the smaller
							// file and for the Base64 result.
							b.compress(CompressFormat.JPEG, quality, baos);
							
							// Without the smaller copy there is no photo to upload; a failure here
							// goes to the path below, which keeps the original as the .jpg.
							try {
								OutputStream out = new FileOutputStream(filePath);
								baos.writeTo(out);
								out.close();
								fileShrunk = true;
							}
							finally {
								// Closing a ByteArrayOutputStream has no effect, so toByteArray
								// still works after this.
								baos.close();
							}
							if (fileShrunk) {
								//remove original (large) image which was stored in the filesystem
								try {
									String filePathOrig = fileUri.getPath();
									File fOrig = new File(filePathOrig);
									// The delete result is ignored; on success only the smaller
									// .jpg remains.
									fOrig.delete();
								}
								catch (Exception e1) {					
								}
							}
														
							// The Base64 text of the compressed JPEG becomes the result that
							// onPostExecute receives.
							return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
						}
						catch (Exception e) {
							try {
								// Renaming keeps the photo under the .jpg name even when shrinking
								// failed; the rename result is ignored.
								if (!fileShrunk) {
									//move original (large) image to .jpg
									try {
										String filePath = fileUri.getPath();
										String filePathTo = filePath.replace("_large.jpg", ".jpg");
										File fFrom = new File(filePath);
										File fTo = new File(filePathTo);
										fFrom.renameTo(fTo);
									}
									catch (Exception e1) {					
									}										
								}
								
								// A null result makes onPostExecute show the failure toast.
								return null;
							}
							catch (Exception innerE){}
							
						}
						
						return null;
					}
					
					// Writes the string's bytes using the platform default charset and logs any
					// IOException instead of throwing it.
					public void writeToFile(String data, String path){
						try {
							File myFile = new File(path);
							FileOutputStream fOut = new FileOutputStream(myFile);
							
							try {
								fOut.write(data.getBytes());
							} finally {
								fOut.close();
							}
						} catch (IOException e) {
							Log.e("Exception", "File write failed: " + e.toString());
						} 
					}
					
					
					@Override
					protected void onPostExecute(String result) {
						try{
							// onPostExecute runs on the UI thread, which is why the toasts are
							// shown here; a null result means processing failed.
							if(result != null){
								ActionMessageResponse r = new ActionMessageResponse();
								r.setId(getId());
								r.setResponse(1);
								r.setValue(result);
								r.setAction("camera");	

								File dir = new File(InfoHelper.getMainDirectory(theContext), "/failedphotos/");
								dir.mkdirs();

								r.setValue("");
								getGameService().addCommand(r);
									
								Log.v("IMAGE", Integer.toString(result.length()));
								
								String success = theContext.getString(R.string.info_photo_success);
								Toast toast = Toast.makeText(getContext(), success, Toast.LENGTH_LONG);
								toast.show();
							}
							else{
								String fail = theContext.getString(R.string.info_photo_fail);
								Toast toast = Toast.makeText(getContext(), fail, Toast.LENGTH_LONG);
								toast.show();
							}
						} catch (Exception e) {} 
					}
    			};
    			
    			// Starts the background work and returns true right away, before the photo has
    			// been processed.
    			task.execute();
    			
    			return true;
    		}
    		catch (Exception e){
    			// Reached only if creating or starting the task throws, in which case the failure
    			// toast is shown and false is returned.
    			String fail = theContext.getString(R.string.info_photo_fail);
				Toast toast = Toast.makeText(getContext(), fail, Toast.LENGTH_LONG);
				toast.show();
    		}
        }
    	
    	return false;
	}
}

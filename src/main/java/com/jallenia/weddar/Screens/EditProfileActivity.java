/*
 * Lets the user view and change their avatar and name, then upload the changes. On create, a
 * background task fetches the user's info and fills in the avatar and name. Dialogs let the user
 * pick an avatar from the camera or gallery, or type a new name; each choice sets a changed flag
 * and enables the save button. Saving writes the shown avatar to a file when it changed, then a
 * second background task posts the changes and reports the outcome with a toast. The flags and new
 * values are fields shared by the click handlers, the activity results and the upload task.
 */
package com.jallenia.weddar.Screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallenia.weddar.R;
import com.jallenia.weddar.Utils.Constants;
import com.jallenia.weddar.Utils.DrawableManager;
import com.jallenia.weddar.Utils.NetworkCall;
import com.jallenia.weddar.Utils.NetworkCallMultipart;
import com.jallenia.weddar.Utils.Preferences;
import com.jallenia.weddar.Utils.Utils;

import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends Activity implements View.OnClickListener {
	
    /**
     * Fills the avatar view from the picture_url in the fetched user info.
     */
    DrawableManager dm = new DrawableManager(); // Used to download and set remote images
    
    // Intent requests
    private static final int RESULT_FROM_CAMERA = 0;
    private static final int RESULT_FROM_GALLERY = 1; //For activity request
    
    /**
     * Written on the background thread by fetchUserInfo and parsed later on the UI thread in its
     * onPostExecute.
     */
    private String webResult = "";
    
    /**
     * changedPic decides whether saving writes the avatar file, and it is also passed to the
     * multipart upload.
     */
    private boolean changedPic = false;
    private boolean changedName = false;
    private boolean changedPass = false;
    
    /**
     * All three are passed, as they stand, to the multipart upload on save.
     */
    private String newName = "";
    private String oldPassword = "";
    private String newPassword = "";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_profile_screen);
		setTitle(getString(R.string.titlebar_weddar) + " - " + getString(R.string.titlebar_edit_profile));
		
		// Fetch user info
		new fetchUserInfo().execute(1);
		
		// Only these two buttons get the listener here; the save button is wired later, once a
		// change has been made.
		Button changeAvatarButton = (Button)findViewById(R.id.btn_eps_change_avatar);
		changeAvatarButton.setOnClickListener(this);
		
		Button changeNameButton = (Button)findViewById(R.id.btn_eps_change_name);
		changeNameButton.setOnClickListener(this);
	}

	/**
	 * A single handler for three buttons, told apart by view id.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_eps_change_avatar:
				AlertDialog.Builder changeAvatarDialog = new AlertDialog.Builder(this);
				changeAvatarDialog.setTitle(R.string.profile_change_avatar);
				changeAvatarDialog.setCancelable(true);
				changeAvatarDialog.setMessage(R.string.profile_change_avatar_text);
				// With no output URI given, the camera returns a small bitmap in the result's
				// "data" extra, which onActivityResult reads.
				changeAvatarDialog.setPositiveButton(R.string.profile_change_avatar_from_camera, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				            startActivityForResult(intent, RESULT_FROM_CAMERA);
				    }});
				// Opens a chooser for any image type through GET_CONTENT.
				changeAvatarDialog.setNeutralButton(R.string.profile_change_avatar_from_gallery,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
				            intent.setType("image/*");
				            intent.setAction(Intent.ACTION_GET_CONTENT);
			                startActivityForResult(Intent.createChooser(intent, "Select Picture"), RESULT_FROM_GALLERY);
			    }});
				changeAvatarDialog.show();
				break;
			case R.id.btn_eps_change_name:
				AlertDialog.Builder alertChangeName = new AlertDialog.Builder(this);
				alertChangeName.setTitle(R.string.profile_change_name);
				alertChangeName.setMessage("Message");
				final EditText input = new EditText(this);
				alertChangeName.setView(input);
				alertChangeName.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String typedName = input.getText().toString();
						
						// Only names of three or more characters are accepted. For example, "Al"
						// (2) is silently ignored, and nothing is flagged or enabled.
						if (typedName.length() > 2) {
							newName = typedName;
							changedName = true;
							// The save button is enabled and given its listener here, because
							// onCreate never wires it.
							Button btnSaveChanges = (Button)findViewById(R.id.btn_eps_save_profile);
							btnSaveChanges.setEnabled(true);
							btnSaveChanges.setOnClickListener(EditProfileActivity.this);
							
							// Apply the text
							TextView tvName = (TextView)findViewById(R.id.tv_eps_name);
							tvName.setText(getString(R.string.profile_name) + " " + newName);
						}
					}
				});
				alertChangeName.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						//Canceled.
					}
				});
				alertChangeName.show();
				break;
			case R.id.btn_eps_save_profile:
				Button btnSaveChanges = (Button)findViewById(R.id.btn_eps_save_profile);
				// Disabled for the duration of the upload to stop a second submit; only a failed
				// upload re-enables it.
				btnSaveChanges.setEnabled(false);
				
				// Saves the avatar as it is currently drawn in the view, taken from its drawing
				// cache, as a PNG named newavatar.png in the app's files directory. PNG is
				// lossless, so the quality of 90 has no effect. On any error the stack trace is
				// logged, and the upload below still runs.
				if (changedPic) {
					try {
				    	FileOutputStream out = new FileOutputStream (getFilesDir()+"/newavatar.png");
				    	ImageView avatarView = (ImageView)findViewById(R.id.iv_eps_avatar);
				    	avatarView.buildDrawingCache();
				    	Bitmap bmp = avatarView.getDrawingCache();
				    	bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
				    	out.flush();
				    	out.close();
					} catch(Exception e){
						e.printStackTrace();
					    Utils.debugFunc("Error processing avatar");
					} 
				}
				
				// Upload all information
				new pushProfileUpdate().execute(1);

				break;
		}
	}
	
	/**
	 * Each branch shows the picked image, enables and wires the save button, and sets changedPic.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        Button btnSaveChanges = (Button)findViewById(R.id.btn_eps_save_profile);

        // The camera branch checks only that data is non-null, not resultCode. The thumbnail is
        // scaled to 80x80 without filtering.
        if (requestCode == RESULT_FROM_CAMERA) {
            if (data != null) {
	            Bitmap photo = (Bitmap) data.getExtras().get("data");
	            photo = Bitmap.createScaledBitmap(photo, 80, 80, false);
	            ImageView avatarView = (ImageView)findViewById(R.id.iv_eps_avatar);
	            avatarView.setImageBitmap(photo);
	            btnSaveChanges.setEnabled(true);
	            btnSaveChanges.setOnClickListener(this);
	            
	            changedPic = true;
            }
        } // Results From gallery
        else if (requestCode == RESULT_FROM_GALLERY) {
            // The gallery image is shown straight from its URI; the looked-up path is only
            // printed.
            if (resultCode == Activity.RESULT_OK){
                Uri selectedImageUri = data.getData();
 
                String imagePath = getPath(selectedImageUri);
                System.out.println("Image Path : " + imagePath);
                ImageView avatarView = (ImageView)findViewById(R.id.iv_eps_avatar);
                avatarView.setImageURI(selectedImageUri);
                btnSaveChanges.setEnabled(true);
                btnSaveChanges.setOnClickListener(this);
	            
	            changedPic = true;
             }
        }
    }
	
	/**
	 * Gets the file path behind a content URI
	 */
	public String getPath(Uri uri) {
        // Expects a MediaStore row with a DATA column. Without a cursor, that column or a row
        // there is no path, and null is returned.
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor == null)
            return null;
        int column_index = cursor
                .getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index == -1 || !cursor.moveToFirst())
            return null;
        return cursor.getString(column_index);
	}
	
    /**
     * The upload counts as successful only when the reply exactly equals {"result": true}. Any
     * other text, even with different spacing, returns 0. If an exception leaves result empty,
     * that also returns 0.
     */
    private class pushProfileUpdate extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
	        String result = "";
	        
	        try {
	           result = NetworkCallMultipart.executeMultipartPost(EditProfileActivity.this, changedPic, newName, oldPassword, newPassword);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        if ( result.equals("{\"result\": true}") ) {
	            return 1;
	        } else {
	            return 0;
	        }
        }
        
        /**
         * 0 shows a failure toast and re-enables save for a retry. 1 shows success and leaves save
         * disabled until another change is made.
         */
        protected void onPostExecute(Integer result) {
        	if (result == 0) {
        		// Failed, let the user try again.
                Toast.makeText(EditProfileActivity.this, R.string.profile_save_changes_failed,
                        Toast.LENGTH_LONG).show();
        		
                Button btnSaveChanges = (Button)findViewById(R.id.btn_eps_save_profile);
                btnSaveChanges.setEnabled(true);
        	} else if (result == 1 ) {
        		// Success!
                Toast.makeText(EditProfileActivity.this, R.string.profile_save_changes_success,
                        Toast.LENGTH_LONG).show();
        	}
        }
        
    }
    
    /**
     * Fetches the user's info using the stored user token.
     */
    private class fetchUserInfo extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
	        webResult = NetworkCall.getUserInfo(EditProfileActivity.this, Preferences.getUserToken(EditProfileActivity.this) );
	        Utils.debugFunc("UserInfo: " + webResult);

	        // A reply shorter than two characters cannot be JSON and is reported as a network
	        // error.
	        if ( webResult.length() < 2 ) {
		        // The reply is kept in webResult, so onPostExecute can parse it only on the ALL_OK
		        // path.
		        return Constants.ERROR_NO_INTERNET_CONNECTION;
	        } else {
	        	// The JSON parsing occurs in the UI Thread in onPostExecute()
	        	return Constants.ALL_OK;
			}
        }

        /**
         * Expects the keys "name" and "picture_url". If either is missing, the error is logged and
         * the views keep their current content.
         */
        protected void onPostExecute(Integer result) {
            setProgressBarIndeterminateVisibility(false);

            if ( result == Constants.ERROR_NO_INTERNET_CONNECTION ) {
                // Network Error
                Toast.makeText(EditProfileActivity.this, R.string.error_no_internet_connection,
                        Toast.LENGTH_LONG).show();
            } else {
            	// User info received
                try {
					JSONObject userJson = new JSONObject(webResult);
					
					// Set the avatar and name from the result
		            ImageView avatarView = (ImageView)findViewById(R.id.iv_eps_avatar);
		            // DrawableManager downloads the image on another thread and sets it into the
		            // view.
		            dm.fetchDrawableOnThread(userJson.getString("picture_url"), avatarView);
		            
		            TextView nameView = (TextView)findViewById(R.id.tv_eps_name);
		            nameView.setText(getString(R.string.profile_name) + " " + userJson.getString("name"));
	            } catch (JSONException e) {
	                Utils.debugFunc("[ProfileSimple] JSON parsing error");
					e.printStackTrace();
				}
            }
        }
    }
}

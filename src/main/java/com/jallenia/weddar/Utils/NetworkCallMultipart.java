/*
 * Sends a profile edit as one multipart POST carrying the stored tokens, plus only the parts the
 * caller wants to change: an avatar image, a new name and a password change. The response body is
 * returned whatever its status code. Any failure, including a missing avatar file, is caught and
 * becomes an empty string.
 */
package com.jallenia.weddar.Utils;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NetworkCallMultipart {


	/**
	 * Optional fields are gated by length. newName "Ann" is sent, but "Al" is skipped. The
	 * password pair is sent only when oldPassword has more than 2 characters, and newPassword is
	 * then sent unchecked. Because Throwable is caught, the declared exception never propagates.
	 */
	public static String executeMultipartPost(Context ctx, boolean hasPicture, String newName, String oldPassword, String newPassword) throws Exception {
		String result = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();

			String URL = "http://api.example" + "/profileupdate";
			Utils.debugFunc("Will make profile update to: " + URL);
			HttpPost postRequest = new HttpPost(URL);
			MultipartEntity multipartContent = new MultipartEntity();

			StringBody current_user_token = new StringBody(Preferences.getUserToken(ctx));
			multipartContent.addPart("current_user_token", current_user_token);
			
			StringBody secret_token = new StringBody(Preferences.getSecretToken(ctx));
			multipartContent.addPart("secret_token", secret_token);
			
			if(hasPicture){
				Utils.debugFunc("Will try to add image: " + ctx.getFilesDir() + "/newavatar.png");
				// The avatar must already exist as newavatar.png in getFilesDir(). Its bytes are
				// read fully into memory and sent under the file name "avatar".
				InputStream is = new FileInputStream(ctx.getFilesDir() + "/newavatar.png");
				byte[] data = IOUtils.toByteArray(is);
				InputStreamBody isb = new InputStreamBody(new ByteArrayInputStream(data), "avatar");
				multipartContent.addPart("avatar", isb);
			}
			
			if(newName.length() > 2){
				Utils.debugFunc("Will set new profile name to: " + newName);
				StringBody new_name = new StringBody(newName);
				multipartContent.addPart("name", new_name);
			}
			
			if(oldPassword.length() > 2){
				Utils.debugFunc("Will set new password");
				StringBody old_pass = new StringBody(oldPassword);
				multipartContent.addPart("current_password", old_pass);
				StringBody new_pass = new StringBody(newPassword);
				multipartContent.addPart("new_password", new_pass);
			}


			postRequest.setEntity(multipartContent);

			

			HttpResponse res = httpClient.execute(postRequest);

			result = EntityUtils.toString(res.getEntity());
			Utils.debugFunc("Result form edit profile was: " + result);
		} catch (Throwable e) {
			e.printStackTrace();
			Utils.debugFunc("MultiPart Post failed");
		}
		return result;
	}
	
}

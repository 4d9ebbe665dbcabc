/*
 * Re-encodes a picture as a JPEG and uploads it as a multipart POST along with the caller's
 * identity fields. convertImage decodes the source at half width and height, then writes a JPEG
 * whose quality depends on the decoded size. pictureUpload and groupPictureUpload both call
 * convertImage first and then build the same form fields; only groupPictureUpload can add
 * "initial". Each upload reloads the shared static me from UserPrefs. Both return the
 * HttpResponse, or null when building the parts throws or when execute raises an IOException.
 */
package com.pelvonix.android.jottmessenger.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.util.ChatImageUtil;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.networks.JLHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class Querist extends AbstractQuerist
{
	private static User me								= new User();
	private static Gson gson							= new GsonBuilder().disableHtmlEscaping().create();
	/**
	 * Compared with the decoded bitmap's byte count, not the file size. At ARGB_8888, which uses 4
	 * bytes per pixel, a 400x300 bitmap is 480000 bytes and is kept at quality 100, while a
	 * 500x300 bitmap is 600000 bytes and drops to quality 50.
	 */
	public static int MAX_PIC_SIZE = 500000;

	public static File convertImage(File file)
	{
		Log.d("SendingImage", "convert File:"+file);
		// The output file is a fresh path from ChatImageUtil, so the caller's original file is
		// left as it is.
		File newFile = new File(ChatImageUtil.getOutputMediaImageFile().getAbsolutePath());
		try
		{
			BitmapFactory.Options   options   = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// A sample size of 2 halves each dimension, so a 4000x3000 photo decodes to 2000x1500,
			// which is 12000000 bytes, far above MAX_PIC_SIZE.
			options.inSampleSize=2;
			Bitmap   bitmap    = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

			FileOutputStream out = new FileOutputStream(newFile);
			Log.d("SendingImage", "convert File size:"+bitmap.getByteCount() );
			// "half" refers to JPEG quality 50, not to the dimensions, which were already halved
			// by inSampleSize.
			if(bitmap.getByteCount() > MAX_PIC_SIZE ) {
				Log.d("SendingImage", "convert to half");
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
			} else {
				Log.d("SendingImage", "keep the whole");
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
			out.flush();
			out.close();
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		Log.d("SendingImage", "Scaled File:"+newFile );
		return newFile;
	} 
	public static HttpResponse pictureUpload(String url , File file, String param ,String toUserId,String groupId )
	{
		Log.d("SendingImage", "file:"+file.getAbsolutePath());
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(JLHost.url("https://api.chatapp.example/v1/"+url));
		HttpResponse response = null;
		
		File newFile = convertImage(file);
		
		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
		entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		try
		{
			entityBuilder.addPart(param, new FileBody(newFile));
			String myUserId ="";
			me = UserPrefs.getInstance().getUser();
			// A user with no ID is sent as "0".
			if(ViewUtil.isEmpty(me.userId)){
				myUserId = "0";
			}else{
				myUserId = me.userId;
			}
			
			String deviceId	= MiscUtil.getDeviceId();
			
			String token;
			// Without a stored token, the device ID is sent in the token field.
			if(ViewUtil.isEmpty(UserPrefs.getInstance().getToken()))
			{
				token = MiscUtil.getDeviceId();
			}
			else
			{
				token = UserPrefs.getInstance().getToken();
			}
			
			entityBuilder.addTextBody("userId",	 		myUserId		);
			entityBuilder.addTextBody("deviceId",		deviceId		);
			// groupId is added only when it is non-empty, so one-to-one uploads omit it.
			if(!TextUtil.isEmptyOrNull(groupId))
				entityBuilder.addTextBody("groupId",		groupId			);
			entityBuilder.addTextBody("token",			token			);
			entityBuilder.addTextBody("v",		 		MiscUtil.getAndroidAppVersionName()		);
			
			// toUserId is likewise optional and omitted when empty.
			if(!ViewUtil.isEmpty(toUserId))
			{
				entityBuilder.addTextBody("toUserId",		toUserId		);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();	
			return null;
		}
		
		HttpEntity entity = entityBuilder.build();
	    post.setEntity(entity);
	    try
		{
	    	// An IOException is only printed, which leaves response null for the caller.
	    	response = client.execute(post);
		}
	    catch(IOException e)
	    {
			e.printStackTrace();
		}
			
		return response;
	}
	
	/**
	 * Same request as pictureUpload, except that firstFile adds initial=true to mark the first
	 * picture of a group upload.
	 */
	public static HttpResponse groupPictureUpload(String url , File file, String param ,String toUserId,String groupId, boolean firstFile )
	{
		Log.d("SendingImage", "file:"+file.getAbsolutePath());
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(JLHost.url("https://api.chatapp.example/v1/"+url));
		HttpResponse response = null;
		
		File newFile = convertImage(file);
		
		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
		entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		try
		{
			entityBuilder.addPart(param, new FileBody(newFile));
			String myUserId ="";
			me = UserPrefs.getInstance().getUser();
			if(ViewUtil.isEmpty(me.userId)){
				myUserId = "0";
			}else{
				myUserId = me.userId;
			}
			
			String deviceId	= MiscUtil.getDeviceId();
			
			String token;
			if(ViewUtil.isEmpty(UserPrefs.getInstance().getToken()))
			{
				token = MiscUtil.getDeviceId();
			}
			else
			{
				token = UserPrefs.getInstance().getToken();
			}
			
			entityBuilder.addTextBody("userId",	 		myUserId		);
			entityBuilder.addTextBody("deviceId",		deviceId		);
			if(!TextUtil.isEmptyOrNull(groupId))
				entityBuilder.addTextBody("groupId",		groupId			);
			if(firstFile)
				entityBuilder.addTextBody("initial",		"true"			);
			entityBuilder.addTextBody("token",			token			);
			entityBuilder.addTextBody("v",		 		MiscUtil.getAndroidAppVersionName()		);
			
			if(!ViewUtil.isEmpty(toUserId))
			{
				entityBuilder.addTextBody("toUserId",		toUserId		);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();	
			return null;
		}
		
		HttpEntity entity = entityBuilder.build();
	    post.setEntity(entity);
	    try
		{
	    	response = client.execute(post);
		}
	    catch(IOException e)
	    {
			e.printStackTrace();
		}
			
		return response;
	}
}

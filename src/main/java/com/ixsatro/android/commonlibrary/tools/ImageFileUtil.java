/*
 * Builds destination File objects for photos and videos and re-encodes images as JPEG. Each file
 * name comes from the last segment of a URL, from a caller-given id, or from a timestamp such as
 * IMG_yyyyMMdd_HHmmss.jpg or VID_yyyyMMdd_HHmmss.mp4. The folder is either a fixed Jott folder on
 * external storage, or an app folder chosen by the two private helpers, which fall back to
 * internal storage when external storage isn't mounted. A missing folder is created on demand, and
 * most getters return null when that fails. convertImage writes its output to a new file from
 * getOutputMediaImageFile.
 */
package com.ixsatro.android.commonlibrary.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.ixsatro.android.commonlibrary.base.JLApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageFileUtil {

	public static File getOutputMediaFile(final String imageUrl) {
		File mediaStorageDir = new File(
				Environment.getExternalStorageDirectory(), "Jott/Images");

		String fileName = imageUrl.substring(imageUrl.lastIndexOf("/"));

		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.e("getOutputMediaFile", "failed to create directory");
				return null;
			}
		}

		return new File(mediaStorageDir, fileName);
	}

	public static File getOutputMediaFileForId(final String id) {
		File mediaStorageDir = new File(
				Environment.getExternalStorageDirectory(), "Jott/Images");
		String FileId = id;

		// mkdirs is tried only when the folder is missing. Null is returned when it fails or when
		// id is null.
		if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
			Log.e("getOutputMediaFileForId", "failed to create directory");
		} else if (FileId != null) {
			return new File(mediaStorageDir, FileId);
		}
		return null;
	}

	public static File getOutputMediaImageFile() {
		File mediaStorageDir = getVideoStorageDir();

		// The name has one-second resolution, so two calls within the same second yield the same
		// file name.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());

		String mediaFileName = "IMG_" + timeStamp + ".jpg";

		// getExternalFilesDir can return null, in which case new File(null, name) becomes a bare
		// relative name.
		if (mediaStorageDir != null && !mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.e("getOutputMediaImageFile", "failed to create directory");
				return null;
			}
		}

		return new File(mediaStorageDir, mediaFileName);
	}

	public static File getOutputMediaVideoFileFromId(final String id) {
		File mediaStorageDir = getVideoStorageDir();
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String videoMessageId = "VID_" + timeStamp + ".mp4";
		// A non-null id replaces the timestamp name, so id "42" gives "42.mp4".
		if (id != null) {
			videoMessageId = id + ".mp4";
		}

		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.e("getOutputMediaVideoFile", "failed to create directory");
				return null;
			}
		}
		return new File(mediaStorageDir, videoMessageId);
	}

	private static File getVideoStorageDir() {
		String storageState = Environment.getExternalStorageState();
		File mediaStorageDir;

		// When external storage is mounted, the app-specific external directory is used; otherwise
		// the app's internal files directory is used.
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			Log.d("getVideoStorageDir", "getting storage from external:");
			mediaStorageDir = JLApplication.getAppContext()
					.getExternalFilesDir(null);
		} else {
			Log.d("getVideoStorageDir", "getting storage from internal:");
			mediaStorageDir = JLApplication.getAppContext().getFilesDir();
		}
		return mediaStorageDir;
	}

	private static File getPictureStorageDir() {
		String storageState = Environment.getExternalStorageState();
		File mediaStorageDir;

		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			Log.d("getPictureStorageDir", "getting storage from external:");
			// Unlike getVideoStorageDir, this uses the shared Pictures/Jott folder rather than an
			// app-specific one.
			mediaStorageDir = new File(Environment
					.getExternalStorageDirectory(),
					Environment.DIRECTORY_PICTURES + File.separator + "Jott");
		} else {
			Log.d("getPictureStorageDir", "getting storage from internal:");
			mediaStorageDir = JLApplication.getAppContext().getFilesDir();
		}
		return mediaStorageDir;
	}

	public static File getOutputMediaVideoFile(final String videoUrl) {
		Log.d("getOutputMediaVideoFile", "getOutputMediaVideoFile:");
		File mediaStorageDir = getVideoStorageDir();

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String videoName = "VID_" + timeStamp + ".mp4";
		if (videoUrl != null) {
			// This takes the URL's last segment with its leading slash, as in getOutputMediaFile.
			videoName = videoUrl.substring(videoUrl.lastIndexOf("/"));
		}
		Log.d("getOutputMediaVideoFile", "file name:" + videoName);

		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.e("getOutputMediaVideoFile", "failed to create directory");
				return null;
			}
		}

		return new File(mediaStorageDir, videoName);
	}

	public static File getOutputMediaFileFromPicturesFolder() {
		File mediaStorageDir = getPictureStorageDir();

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());

		String mediaFileName = "IMG_" + timeStamp + ".jpg";

		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("getOutputMediaFileFrom", "failed to create directory");
				return null;
			}
		}
		return new File(mediaStorageDir, mediaFileName);
	}

	public static File getOutputMediaFileFromMoviesFolder() {
		File mediaStorageDir = new File(Environment
				.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES
				+ File.separator + "Jott");

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());

		String mediaFileName = "VID_" + timeStamp + ".mp4";

		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("getOutputMediaFileFrom", "failed to create directory");
				return null;
			}
		}
		return new File(mediaStorageDir, mediaFileName);
	}

	/**
	 * This is a byte threshold compared with the decoded bitmap's in-memory size, not with the
	 * file size.
	 */
	public static int MAX_PIC_SIZE = 500000;

	public static File convertImage(final File f) {
		Log.d("SendingImage", "convert File:" + f);
		// This call sits outside the try block, so a null destination throws instead of returning
		// null.
		File f2 = new File(getOutputMediaImageFile().getAbsolutePath());

		try {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			// decodeFile returns null for undecodable input, and the call on the null bitmap below
			// then lands in the catch, which returns null.
			Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),
					options);

			FileOutputStream out = new FileOutputStream(f2);
			Log.d("SendingImage", "convert File size:" + bitmap.getByteCount());

			// With ARGB_8888, each pixel takes 4 bytes: a 400x400 image is 640,000 bytes, over
			// 500,000, so it is saved at quality 50. Only the JPEG quality changes, never the
			// pixel dimensions.
			if (bitmap.getByteCount() > MAX_PIC_SIZE) {
				Log.d("SendingImage", "convert to half");
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
			} else {
				Log.d("SendingImage", "keep the whole");
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}

			out.flush();
			out.close();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Log.d("SendingImage", "Scaled File:" + f2);
		return f2;
	}

	public static boolean isVideo(final String fileName) {
		// The check ignores case, so "CLIP.MP4" counts as video.
		return fileName.toLowerCase().endsWith(".mp4");
	}

	public static boolean isImage(final String fileName) {
		return fileName.toLowerCase().endsWith(".jpg")
				|| fileName.toLowerCase().endsWith(".png");
	}

}

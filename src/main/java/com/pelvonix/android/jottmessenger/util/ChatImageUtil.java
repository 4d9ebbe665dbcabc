/*
 * Builds File objects for saving chat media in one of several places: the Jott/Images folder on
 * external storage, the app's external files directory, or Jott subfolders of the Pictures and
 * Movies directories. Each method creates its folder when it is missing and returns null if that
 * fails; the file itself is not created. Names come from the last segment of a URL, a
 * caller-supplied id or a timestamp. Names from outside go through fileInDirectory, so one that
 * resolves outside the chosen folder yields null.
 */
package com.pelvonix.android.jottmessenger.util;

import android.os.Environment;

import com.pelvonix.android.jottmessenger.application.Application;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.droidparts.util.L;

public class ChatImageUtil {
    /**
     * Resolves both paths canonically, following .. and symbolic links, and accepts the file only
     * if it lies strictly below the directory. For example, ../x returns null, as does a name that
     * resolves to the directory itself or an IOException while resolving.
     */
    private static File fileInDirectory(File directory, String fileName) {
        File file = new File(directory, fileName);
        try {
            String base = directory.getCanonicalPath();
            if (file.getCanonicalPath().startsWith(base + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            L.e("failed to resolve file path");
        }
        L.e("invalid file name");
        return null;
    }

    public static File getOutputMediaFile(String url){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File chatImagesDirectory = new File(Environment.getExternalStorageDirectory(), "Jott/Images");


        File mediaFile = null;
        // The slash is kept: a URL ending in /a.jpg gives the name /a.jpg, which File places
        // inside the folder as a.jpg. A URL with no slash makes substring(-1) throw
        // StringIndexOutOfBoundsException.
        String fileName = url.substring(url.lastIndexOf("/"));
        // mkdirs is tried only when the folder is missing, and a failure to create it returns
        // null.
        if (!chatImagesDirectory.exists() && !chatImagesDirectory.mkdirs()) {

            L.e("failed to create directory");

        } else {
            mediaFile = fileInDirectory(chatImagesDirectory, fileName);
        }

        return mediaFile;

    }

    public static File getOutputMediaFileForId(String fileName) {
        File chatImagesDirectory = new File(Environment.getExternalStorageDirectory(), "Jott/Images");
        File mediaFile = null;
        if (!chatImagesDirectory.exists() && !chatImagesDirectory.mkdirs()) {

            L.e("failed to create directory");

        } else {
            // A null name returns null even when the folder exists.
            if (fileName != null) {
            mediaFile = fileInDirectory(chatImagesDirectory, fileName);
            }
        }

        return mediaFile;


    }
    public static File getOutputMediaImageFile(){
        File mediaStorageDir = Application.getAppContext().getExternalFilesDir(null);
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "IMG_"+ timeStamp + ".jpg";

        File mediaFile = null;
        // getExternalFilesDir can return null; a null parent makes new File produce a bare
        // relative name.
        if (mediaStorageDir != null && !mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            L.e("failed to create directory");
        } else {
            mediaFile = new File(mediaStorageDir, fileName);
        }
        return mediaFile;
    }

    public static File getOutputMediaVideoFileFromId(String fileName){

        File mediaStorageDir = Application.getAppContext().getExternalFilesDir(null);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String defaultFileName = "VID_"+ timeStamp + ".mp4";
        if(fileName != null) {
            // A given id replaces the timestamp name; for example, abc becomes abc.mp4.
            defaultFileName = fileName + ".mp4";
        }

        File mediaFile = null;

        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {

            L.e("failed to create directory");

        } else {
            mediaFile = fileInDirectory(mediaStorageDir, defaultFileName);
        }
        return mediaFile;
    }
    public static File getOutputMediaVideoFile(String url)
    {
        L.d("getOutputMediaVideoFile:");
        File mediaStorageDir = Application.getAppContext().getExternalFilesDir(null);
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "VID_"+ timeStamp + ".mp4";
        if(url != null) {
            // As in getOutputMediaFile, the name keeps its leading slash, and a URL without a
            // slash throws.
            fileName = url.substring(url.lastIndexOf("/"));
        }
        L.d("file name:" + fileName);
        File mediaFile = null;
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {

            L.e("failed to create directory");

        } else {
            mediaFile = fileInDirectory(mediaStorageDir, fileName);
        }
        return mediaFile;
    }

    public static File getOutputMediaFileFromPicturesFolder()
    {
        // The Pictures and Movies folders are fixed paths under the external storage root with a
        // Jott subfolder, and their timestamp names do not go through fileInDirectory.
        File mediaStorageDir =  new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + File.separator + "Jott");
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "IMG_"+ timeStamp + ".jpg";
        File mediaFile = null;

        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {

            L.e("failed to create directory");

        } else {
            mediaFile = new File(mediaStorageDir, fileName);
        }


        return mediaFile;
    }
    public static File getOutputMediaFileFromMoviesFolder()
    {
        File myStorageDirectory =  new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES + File.separator + "Jott");
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "VID_"+ timeStamp + ".mp4";
        File mediaFile = null;
        if (!myStorageDirectory.exists() && !myStorageDirectory.mkdirs()) {

            L.e("failed to create directory");

        } else {
            mediaFile = new File(myStorageDirectory, fileName);
        }
        return mediaFile;
    }


}

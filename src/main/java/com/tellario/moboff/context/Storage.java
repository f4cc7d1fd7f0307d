package com.tellario.moboff.context;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class that is used for manipulation with files.
 *
 */
public class Storage {

    /**
     * Method that tries to find the request file and returns it if found.
     *
     * @param context        Application context.
     * @param packageName    Package key.
     * @param fileName       Stored file name.
     * @return Loaded bitmap from file.
     * @throws IOException If there is a problem with getting bitmap.
     */
    public static Bitmap getImage(Context context, String packageName, String fileName) throws IOException {
        // If getMainDir returns null, new File(null, packageName) resolves the package directory
        // from packageName alone.
        File mainDir = getMainDir(context);
        File packageDir = new File(mainDir, packageName);

        // The package folder is created even on a read. Failing that is an IOException, which
        // callers catch.
        if (!packageDir.exists() && !packageDir.mkdirs()) {
            throw new IOException("Cannot create package folder");
        }

        File imageFile = new File(packageDir, fileName);

        // An absent image file raises FileNotFoundException, which is an IOException.
        FileInputStream is = new FileInputStream(imageFile);
        // BitmapFactory.decodeStream returns null when the bytes cannot be decoded, so callers can
        // get a null bitmap without an exception.
        Bitmap image = BitmapFactory.decodeStream(is);
        is.close();

        return image;
    }

    /**
     * Method that stores a bitmap to specific file in app-controlled external directory.
     *
     * @param context       Application context.
     * @param packageName   Package key.
     * @param fileName      Store file name.
     * @param image         The bitmap that the file needs to be created for.
     * @throws IOException If there is a problem with storing bitmap.
     */
    public static void saveFile(Context context, String packageName, String fileName, Bitmap image) throws IOException {
        File mainDir = getMainDir(context);
        File packageDir = new File(mainDir, packageName);

        if (!packageDir.exists() && !packageDir.mkdirs()) {
            throw new IOException("Cannot create package folder");
        }

        File imageFile = new File(packageDir, fileName);

        // FileOutputStream truncates and overwrites any existing file with the same name.
        FileOutputStream out = new FileOutputStream(imageFile);
        // Saving as JPEG at quality 70 is lossy and drops any alpha channel. Each load-and-save
        // cycle recompresses the image again.
        image.compress(Bitmap.CompressFormat.JPEG, 70, out);
        out.close();
    }

    /**
     * Method that deletes file from app-controlled external directory.
     *
     * @param context       Application context.
     * @param packageName   Package key.
     * @param fileName      Stored file name.
     */
    public static void deleteFile(Context context, String packageName, String fileName) {
        File mainDir = getMainDir(context);
        File packageDir = new File(mainDir, packageName);

        // If the folder is missing and cannot be created, this returns silently and nothing is
        // deleted.
        if (packageDir.exists() || packageDir.mkdirs()) {
            File imageFile = new File(packageDir, fileName);
            if (imageFile.exists()) {
                imageFile.delete();
            }
        }
    }

    /**
     * Method that tries to see if a specific file exists or not.
     *
     * @param context       Application context.
     * @param packageName   Package key.
     * @param fileName      Stored file name.
     * @return True if the file does not exist, false otherwise.
     */
    public static boolean fileMissing(Context context, String packageName, String fileName) {
        // Stays true unless the file is actually found, including when the folder cannot be
        // created.
        boolean missing = true;

        File mainDir = getMainDir(context);
        File packageDir = new File(mainDir, packageName);

        // Has the side effect of creating the package folder while checking.
        if (packageDir.exists() || packageDir.mkdirs()) {
            File imageFile = new File(packageDir, fileName);
            if (imageFile.exists()) {
                missing = false;
            }
        }

        return missing;
    }

    /**
     * Method that searches for the app-controlled external directory.
     *
     * @param context        Application context.
     * @return The file object reference to the path or null if not found.
     */
    private static File getMainDir(Context context) {
        // getExternalFilesDir(null) returns null when shared storage is unavailable.
        File main = context.getExternalFilesDir(null);
        if (main != null && (main.exists() || main.mkdirs())) {
            return main;
        }
        return null;
    }

}

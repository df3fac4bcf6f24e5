// Stand-in for EasyImage (the library is not served): a small camera helper written from the
// app's use. openCamera asks the camera app to write into a new file in this app's pictures
// folder, remembers that file, and handleActivityResult hands it back (or reports the cancel).
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class EasyImage {

    private static final int REQUEST_TAKE_PHOTO = 0x3a11;
    private static final String PREFERENCES = "pl.aprilapps.easyphotopicker";
    private static final String KEY_LAST_PHOTO = "last_photo";

    public enum ImageSource {
        CAMERA
    }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source);

        void onImagePicked(File imageFile, ImageSource source);

        void onCanceled(ImageSource source);
    }

    private EasyImage() {
    }

    public static void openCamera(Activity activity) {
        try {
            File photo = File.createTempFile("photo_", ".jpg", tempFolder(activity));
            preferences(activity).edit().putString(KEY_LAST_PHOTO, photo.getAbsolutePath()).apply();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
            activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        if (requestCode != REQUEST_TAKE_PHOTO) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(ImageSource.CAMERA);
            return;
        }
        String path = preferences(activity).getString(KEY_LAST_PHOTO, null);
        // A kept photo is no longer a cancelled one.
        preferences(activity).edit().remove(KEY_LAST_PHOTO).apply();
        // The file was made empty before the camera started, so an empty file means no photo.
        if (path == null || new File(path).length() == 0) {
            callbacks.onImagePickerError(new FileNotFoundException(String.valueOf(path)), ImageSource.CAMERA);
        } else {
            callbacks.onImagePicked(new File(path), ImageSource.CAMERA);
        }
    }

    public static File lastlyTakenButCanceledPhoto(Context context) {
        String path = preferences(context).getString(KEY_LAST_PHOTO, null);
        if (path == null || !new File(path).exists()) {
            return null;
        }
        return new File(path);
    }

    public static void clearPublicTemp(Context context) {
        File[] files = tempFolder(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static File tempFolder(Context context) {
        File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File folder = new File(pictures != null ? pictures : context.getCacheDir(), "EasyImage");
        folder.mkdirs();
        return folder;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}

/*
 * Lets an activity pick an image from the device gallery after making sure storage read permission
 * is held. When the permission is missing, pickImage shows a snackbar if a rationale is due and
 * requests the permission with request code 1340. When it is held, pickImage starts the gallery
 * pick with request code 1339, and the result arrives in that activity's callbacks.
 * getPickedImageUri then swaps the returned content URI for the media store's DATA path, if the
 * store has one. The stored context is cast to AppCompatActivity in several places, so it must be
 * one.
 */
package app.ui2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.prirovo.healthcare.R;
import com.google.android.material.snackbar.Snackbar;

public class GalleryPicker {
    private Context context;
    private static final String[] READ_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public GalleryPicker(Context context){
        this.context = context;
    }

    private boolean shouldShowStorageRationale(){
        return ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public boolean hasStoragePermission(){
        PermissionHelper helper = new PermissionHelper(context);
        return helper.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public void pickImage(){
        if(!hasStoragePermission()){
            if(shouldShowStorageRationale()){
                Snackbar.make(((AppCompatActivity)context).findViewById(R.id.content_frame), R.string.toast_need_gallery_permission, Snackbar.LENGTH_LONG).show();
            }
            // The request follows the snackbar in every case, so the rationale and the system
            // permission dialog can appear together.
            ActivityCompat.requestPermissions((AppCompatActivity)context, READ_PERMISSIONS, 1340);
        } else {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            ((AppCompatActivity)context).startActivityForResult(galleryIntent, 1339);
        }
    }

    public Uri getPickedImageUri(Intent intent){
        Uri imageUri = intent.getData();
        // Only content URIs are looked up; a URI with any other scheme is returned unchanged.
        if (imageUri != null && imageUri.getScheme().equals("content")) {
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = context.getContentResolver().query(imageUri, filePathColumn, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // Index 0 is DATA, the single column in the projection above.
                        int columnIndex = 0;
                        String path = cursor.getString(columnIndex);
                        if (path != null) {
                            // If the cursor is empty or the path is null, the original content URI
                            // is returned.
                            imageUri = Uri.parse(path);
                        }
                    }
                } finally {
                    // Closing in finally releases the cursor even when reading a row throws.
                    cursor.close();
                }
            }
        }
        return imageUri;
    }
}

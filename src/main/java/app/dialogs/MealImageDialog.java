/*
 * Loads a meal photo into a full-screen view, and a tap anywhere on the view dismisses it. The
 * photo argument is either a full path or a name under the app's files directory. If that file is
 * missing and downloading was requested, the file is fetched from photo storage to the same
 * location and shown once the transfer completes.
 */
package app.dialogs;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.R;

import java.io.File;

/**
 * A meal photo at full size; a tap closes it. The photo is a file name in the app's files, or a
 * full path; a named photo missing from the files can be downloaded from the photo store first.
 */
public class MealImageDialog extends DialogFragment {

    public static MealImageDialog newInstance(String photo, boolean isFullPath, boolean downloadIfMissing) {
        MealImageDialog dialog = new MealImageDialog();
        Bundle args = new Bundle();
        args.putString("photo", photo);
        // These argument keys must stay equal to the ones read in onCreateView.
        args.putBoolean("is full path", isFullPath);
        args.putBoolean("download if missing", downloadIfMissing);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_meal_image, container, false);
        final ImageView image = view.findViewById(R.id.meal_image_full);
        view.setOnClickListener(v -> dismiss());

        Bundle args = requireArguments();
        String photo = args.getString("photo");
        if (photo == null || photo.isEmpty()) {
            // A null or empty photo gives a view with no image that still closes on a tap.
            return view;
        }
        final File file = args.getBoolean("is full path") ? new File(photo) : new File(requireContext().getFilesDir(), photo);
        if (file.exists()) {
            image.setImageURI(Uri.fromFile(file));
        } else if (args.getBoolean("download if missing")) {
            // A missing "uid" preference gives -1, which still goes into the photo key.
            int uid = android.preference.PreferenceManager.getDefaultSharedPreferences(requireContext()).getInt("uid", -1);
            new AppUtils.PhotoStorage.DownloadTask(requireContext(), file, new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // The transfer can finish after the dialog has closed, so the image is set
                    // only while the fragment is still added.
                    if (state == TransferState.COMPLETED && isAdded()) {
                        image.setImageURI(Uri.fromFile(file));
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                }

                // Progress and errors are ignored, so a failed download leaves the image empty.
                @Override
                public void onError(int id, Exception ex) {
                }
            }).execute(AppUtils.PhotoStorage.getPhotoKey(uid, photo));
        }
        return view;
    }
}

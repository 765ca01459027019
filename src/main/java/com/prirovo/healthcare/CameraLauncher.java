/*
 * Launches the device camera app to capture a photo into a file URI, first requesting camera and
 * storage permissions if they are missing. takePhoto subscribes this object to the app-wide
 * EventBus on the main thread, then either starts the capture intent or asks for permissions.
 * handleEvent reacts to what comes back: an ActivityResult with code 1337 goes to the result
 * callback, and a ValueHolder with value 1338 retries the capture once both permissions are held.
 * The subscription is disposed after a result, a missing camera app or a final denial. The context
 * must be an AppCompatActivity, because it is cast to one.
 */
package com.prirovo.healthcare;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;

import app.ui2.ActivityResult;
import app.ui2.BitmapUtils;
import app.ui2.EventBus;
import app.ui2.PermissionHelper;
import app.ui2.ResultCallback2;

import io.reactivex.disposables.Disposable;

public class CameraLauncher
{
	private Context context;
	/**
	 * File URI of the latest capture attempt, as built by BitmapUtils; getImageUri returns it even
	 * when the intent was given a FileProvider URI instead.
	 */
	private Uri imageUri;
	private Disposable subscription;
	private ResultCallback2 resultCallback;

	private static final String[] CAMERA_PERMISSIONS = new String[]
	{
		Manifest.permission.CAMERA,
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	public CameraLauncher(Context context) {
		this.context = context;
	}

	/**
	 * Runs on the main thread for every bus event while subscribed. Only an ActivityResult whose
	 * resultCode is 1337 is forwarded to the callback, if one is set, and ends the subscription.
	 */
	private void handleEvent(Object event) throws Exception {
		if(event != null && event instanceof ActivityResult) {
			final ActivityResult result = (ActivityResult)event;
			if(result.resultCode == 1337) {
				if(this.resultCallback != null)
					this.resultCallback.onResult(result);
				disposeSubscription();
			}
		} else if(event != null && event instanceof ValueHolder) {
			ValueHolder holder = (ValueHolder)event;
			// 1338 is the number takePhoto passes to requestPermissions. If the permissions are
			// now granted, the capture restarts. If they are not and no rationale is due, a toast
			// is shown and listening stops. If a rationale is due, nothing happens and the
			// subscription stays open.
			if(holder.value == 1338) {
				if(hasCameraPermissions())
					takePhoto();
				else if(shouldShowRationale() == false) {
					Toast.makeText(context, R.string.toast_need_camera_permission, Toast.LENGTH_LONG).
						show();
					disposeSubscription();
				}
			}
		}
	}

	/**
	 * True when the system asks for a rationale for either permission; the context must be an
	 * activity for this call.
	 */
	private boolean shouldShowRationale() {
		return ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity)context, Manifest.permission.CAMERA) ||
			ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity)context,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private void subscribeEvents() {
		final CameraLauncher th = this;
		// Dropping any earlier subscription first keeps repeated takePhoto calls from stacking
		// several handlers on the bus.
		disposeSubscription();
		this.subscription = EventBus.getInstance().
			getEvents().
			observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).
			subscribe((object) -> {
				th.handleEvent(object);
			});
	}

	private void disposeSubscription() {
		if(this.subscription != null) {
			this.subscription.dispose();
		}
	}

	public boolean hasCameraPermissions() {
		final PermissionHelper helper = new PermissionHelper(this.context);

		return helper.isGranted(Manifest.permission.CAMERA) &&
			helper.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public Uri getImageUri() {
		return this.imageUri;
	}

	public void takePhoto() {
		subscribeEvents();
		if(hasCameraPermissions()) {
			final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			this.imageUri = BitmapUtils.getOutputMediaFileUri(1);
			Context context = this.context.getApplicationContext();
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
				intent.putExtra(MediaStore.EXTRA_OUTPUT, this.imageUri);
			else {
				final File outputFile = new File(this.imageUri.getPath());
				final Uri uri = FileProvider.getUriForFile(
						context,
						context.getPackageName() + ".provider", outputFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			}
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// resolveActivity returns null when no app can take the picture; the bus subscription
			// is then dropped, since no result will come.
			if(intent.resolveActivity(context.getPackageManager()) != null)
				((AppCompatActivity)this.context).startActivityForResult(intent, 1337);
			else
				disposeSubscription();
		} else {
			// The rationale snackbar is only informational; permissions are requested either way,
			// and the reply comes back through the bus as value 1338.
			if(shouldShowRationale()) {
				final AppCompatActivity activity = (AppCompatActivity)context;
				Snackbar.make(activity.findViewById(android.R.id.content),
					R.string.toast_need_camera_permission,
					Snackbar.LENGTH_LONG).
					show();
			}
			new PermissionHelper(this.context).
				requestPermissions(CAMERA_PERMISSIONS, 1338);
		}
	}
}

/*
 * Gives subclasses two entry points, launchCamera and launchGallery, which record the target
 * activity and start a system picker. onActivityResult collects the chosen URIs, and upload()
 * either sends them at once or parks them until the background service connects. send() decodes,
 * rotates and base64-encodes each photo on a worker thread and queues one API call per photo under
 * the private uploader. Each reply counts uploads_running down through uploadEnded, and
 * photoUploaded runs at zero if at least one upload returned. Target id, online flag, limit and
 * camera path survive recreation; the parked list and counters do not.
 */
package com.valrenia.outfrontfree.model.photo_manager;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.ActivityWithTransitions;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Base of the screens that add photos to an activity: takes one with the camera or picks some from
 * the gallery, uploads them to the activity when it is online, and calls photoUploaded() once the
 * uploads have ended. Camera photos are also kept in the device's gallery.
 */
public abstract class PhotoManagingActivity extends ActivityWithTransitions {

    /**
     * Distinct from every request code the subclasses use.
     */
    private static final int CAMERA_PHOTO_REQUEST = 961;
    private static final int GALLERY_PHOTO_REQUEST = 962;

    /**
     * -1 means no server activity; upload() then drops the photos.
     */
    private int photo_activity_id = -1;
    private boolean photo_activity_online;
    private int photo_limit;
    /**
     * The path the camera writes to; it is saved with the instance state because the activity may
     * be recreated while the camera app is open.
     */
    private String camera_file_path;

    private ArrayList<Uri> photos_to_upload;
    private boolean from_camera;
    /**
     * Raised by the batch size in send and lowered once per photo by uploadEnded; both run on the
     * main thread.
     */
    private int uploads_running;
    /**
     * Set when any photo of the current round returned; cleared once the count reaches zero.
     */
    private boolean any_uploaded;

    private IOutFrontBackgroundService outfrontBackgroundService;
    private boolean outfrontBackgroundServiceBound = false;
    private APIRequestReturnedReceiver apiRequestReturnedReceiver;

    /**
     * Called after the photos chosen have been uploaded, on the main thread.
     */
    public abstract void photoUploaded();

    /**
     * activity_id is the server id of the activity, -1 when there is none.
     */
    public void launchCamera(int activity_id, boolean activity_online) {
        photo_activity_id = activity_id;
        photo_activity_online = activity_online;

        try {
            // The app's external Pictures folder is one of the FileProvider's paths.
            File image = File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            camera_file_path = image.getAbsolutePath();

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app receives a content URI with write permission for it, not the raw
            // path.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", image));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, CAMERA_PHOTO_REQUEST);
        } catch (Exception e) {
            // If the file or intent cannot be made, nothing is launched and photoUploaded is never
            // called.
            e.printStackTrace();
        }
    }

    /**
     * Lets the user pick up to limit photos for the activity.
     */
    public void launchGallery(int activity_id, boolean activity_online, int limit) {
        photo_activity_id = activity_id;
        photo_activity_online = activity_online;
        photo_limit = limit;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // With a limit of 1 or less the picker allows one choice; onActivityResult still enforces
        // the limit.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1);
        startActivityForResult(Intent.createChooser(intent, "Select Pictures"), GALLERY_PHOTO_REQUEST);
    }

    public static Bitmap rotateImage(Bitmap source, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Rotating by 90 or 270 swaps the dimensions, so a 1000×750 bitmap comes back 750×1000;
        // true asks for filtered, smoothed pixels.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_PHOTO_REQUEST) {
            // A cancelled capture uploads nothing.
            if (resultCode != RESULT_OK) return;

            try {
                // Copies the photo into the device's gallery; a failure is only logged, and the
                // upload still goes ahead.
                MediaStore.Images.Media.insertImage(getContentResolver(), camera_file_path, new File(camera_file_path).getName(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ArrayList<Uri> photos = new ArrayList<Uri>();
            // A file URI of the saved path; sendPhoto reads it back through the content resolver
            // like any gallery URI.
            photos.add(Uri.fromFile(new File(camera_file_path)));
            upload(photos, true);
        } else if (requestCode == GALLERY_PHOTO_REQUEST) {
            if (resultCode != RESULT_OK || data == null) return;

            ArrayList<Uri> photos = new ArrayList<Uri>();
            // Several picks arrive as ClipData; a single pick may come only through getData().
            ClipData clip = data.getClipData();
            if (clip != null) {
                // Stops at photo_limit: picking 5 photos with a limit of 3 keeps the first 3.
                for (int i = 0; i < clip.getItemCount() && photos.size() < photo_limit; i++) {
                    photos.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null && photo_limit > 0) {
                photos.add(data.getData());
            }
            upload(photos, false);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only photos of an activity that is on the server are uploaded. The service is bound at the
     * first upload and stays bound until the screen goes.
     */
    private void upload(ArrayList<Uri> photos, boolean camera) {
        // A -1 id, an offline activity or an empty list ends here, and photoUploaded is not
        // called.
        if (photo_activity_id == -1 || !photo_activity_online || photos.size() == 0) return;

        if (outfrontBackgroundService != null) {
            send(photos, camera, photo_activity_id);
        } else {
            // Only one batch can wait: a second call before the service connects replaces the
            // first list.
            photos_to_upload = photos;
            from_camera = camera;
            if (!outfrontBackgroundServiceBound) {
                // The bound flag stops a second bindService while the first connection is still
                // pending.
                bindService(new Intent(this, OutFrontBackgroundService.class), outfrontBackgroundServiceConnection, Context.BIND_AUTO_CREATE);
                outfrontBackgroundServiceBound = true;
            }
        }
    }

    private ServiceConnection outfrontBackgroundServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            outfrontBackgroundService = IOutFrontBackgroundService.Stub.asInterface(service);

            // The receiver is created on the first connection only and lives until onDestroy;
            // later reconnects reuse it.
            if (apiRequestReturnedReceiver == null) {
                apiRequestReturnedReceiver = new APIRequestReturnedReceiver();
                apiRequestReturnedReceiver.registerRequester(uploader);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.valrenia.outfrontfree.apicall.returned");
                filter.addAction("com.valrenia.outfrontfree.apicall.failed");
                // The three-argument registerReceiver exists from API 26; older versions use the
                // two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    registerReceiver(apiRequestReturnedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(apiRequestReturnedReceiver, filter);
                }
            }

            // Sends the batch that upload() parked while the service was connecting, then clears
            // it so a reconnect does not send it again.
            if (photos_to_upload != null) {
                send(photos_to_upload, from_camera, photo_activity_id);
                photos_to_upload = null;
            }
        }

        // The binding stays in place, so if the service comes back the system calls
        // onServiceConnected again, and any photos parked meanwhile are sent.
        public void onServiceDisconnected(ComponentName className) {
            outfrontBackgroundService = null;
        }
    };

    /**
     * Decoding and encoding the images is slow, so it runs off the UI thread.
     */
    private void send(final ArrayList<Uri> photos, final boolean camera, final int activity_id) {
        // Counted on the main thread before the worker starts, so the whole batch is included
        // before any reply can count down.
        uploads_running += photos.size();

        new Thread(new Runnable() {
            public void run() {
                for (Uri photo : photos) {
                    // A photo that could not be sent is counted down at once on the main thread; a
                    // sent one waits for its API reply.
                    if (!sendPhoto(photo, camera, activity_id)) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                uploadEnded(false);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Sends one photo, upright and at most about 2000 px wide, with where it was taken when known.
     * Returns false when it could not be sent.
     */
    private boolean sendPhoto(Uri photo, boolean camera, int activity_id) {
        try {
            // The first pass reads only the dimensions into options, without allocating pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(photo);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            options.inJustDecodeBounds = false;
            // Width divided by 1024: 4000 px gives 3, which BitmapFactory rounds down to 2, so
            // 2000 px; 3000 px gives 2, so 1500 px; widths under 2048 px decode at full size.
            options.inSampleSize = Math.max(1, options.outWidth / 1024);
            in = getContentResolver().openInputStream(photo);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();

            in = getContentResolver().openInputStream(photo);
            // EXIF is read from the original stream, since the decoded bitmap carries none.
            ExifInterface exif = new ExifInterface(in);
            in.close();

            // Only the three plain rotations are handled; mirrored or undefined orientations are
            // sent as decoded.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                case ExifInterface.ORIENTATION_ROTATE_90: bitmap = rotateImage(bitmap, 90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: bitmap = rotateImage(bitmap, 180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: bitmap = rotateImage(bitmap, 270); break;
            }

            double[] position = null;
            float[] lat_lng = new float[2];
            // getLatLong fills lat_lng and returns true only when the image has GPS tags.
            if (exif.getLatLong(lat_lng)) {
                position = new double[]{lat_lng[0], lat_lng[1]};
            } else if (camera) {
                // A photo just taken is where the tracked activity is now.
                position = new double[]{outfrontBackgroundService.getLatitude(), outfrontBackgroundService.getLongitude()};
            }

            // Parallel lists again: each value pairs with the key at the same index, and latitude
            // and longitude are added only together.
            ArrayList<String> keys = new ArrayList<String>();
            ArrayList<String> values = new ArrayList<String>();
            keys.add("activity_id");
            values.add("" + activity_id);
            keys.add("image");
            // The bitmap is encoded into the request here, so it can be recycled straight after.
            values.add(Util.convertToBase64(bitmap));
            if (position != null) {
                keys.add("latitude");
                values.add("" + position[0]);
                keys.add("longitude");
                values.add("" + position[1]);
            }
            // Only the base64 string is needed from here on, so the pixels are released before the
            // request is queued.
            bitmap.recycle();

            // Replies come back to uploader, not to the subclass; a throw here or earlier, for
            // example with the service disconnected, returns false.
            outfrontBackgroundService.addAPIRequest(uploader.getAPIRequestId(), Util.getAPIURL("https://www.valrenia.com/api2/uploadPhoto"), keys, values, 2);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Counts the uploads down; after the last one the screen is told, if any got through.
     */
    private void uploadEnded(boolean uploaded) {
        if (uploaded) any_uploaded = true;
        // A batch of 3 counts 3, 2, 1, 0, and only the call that reaches 0 goes on; a batch
        // started before the first ends extends the same count, so photoUploaded runs once for
        // both.
        if (--uploads_running > 0) return;

        if (any_uploaded) photoUploaded();
        // Cleared so the next round starts without a success carried over from this one.
        any_uploaded = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets a camera or gallery result that reaches a recreated activity still find its path,
        // target and limit.
        outState.putString("photo_camera_file_path", camera_file_path);
        outState.putInt("photo_activity_id", photo_activity_id);
        outState.putBoolean("photo_activity_online", photo_activity_online);
        outState.putInt("photo_limit", photo_limit);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        camera_file_path = savedInstanceState.getString("photo_camera_file_path");
        // Without saved state the id falls back to -1, so upload() sends nothing.
        photo_activity_id = savedInstanceState.getInt("photo_activity_id", -1);
        photo_activity_online = savedInstanceState.getBoolean("photo_activity_online");
        photo_limit = savedInstanceState.getInt("photo_limit");
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only if the service ever connected.
        if (apiRequestReturnedReceiver != null) {
            apiRequestReturnedReceiver.unregisterRequester(uploader);
            unregisterReceiver(apiRequestReturnedReceiver);
        }
        if (outfrontBackgroundServiceBound) {
            unbindService(outfrontBackgroundServiceConnection);
            outfrontBackgroundServiceBound = false;
        }
        super.onDestroy();
    }

    /**
     * A requester of its own, because the subclasses are APIRequesters for their own calls.
     */
    private final APIRequester uploader = new APIRequester() {
        // The identity of this anonymous object differs from the subclass's own requester id, so
        // upload replies and the subclass's replies do not mix.
        public String getAPIRequestId() {
            return this.toString();
        }

        public void callReturned(String url, String replyId) {
            try {
                // Only clears the stored reply; its text is not needed.
                outfrontBackgroundService.getAPIRequestReply(replyId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Counted as uploaded even if fetching the reply threw.
            uploadEnded(true);
        }

        // Failed and unauthorised replies count down without setting any_uploaded.
        public void callFailed(String url) {
            uploadEnded(false);
        }

        public void callUnauthorised(String url) {
            uploadEnded(false);
        }
    };
}

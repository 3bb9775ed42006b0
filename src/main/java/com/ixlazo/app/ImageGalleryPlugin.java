/*
 * Shows one image from a URL in a full-screen dialog and closes it on request, from the toolbar's
 * close button, or when the plugin is destroyed. The dialog, image view and progress bar fields
 * are created and cleared only inside runnables on the UI thread, so opens and closes take effect
 * in the order they were posted. Picasso loads the image asynchronously; its callback hides the
 * spinner and, on success, attaches PhotoView zooming. While the dialog shows the activity may
 * rotate freely, and dismissing it locks the activity back to portrait.
 */
package com.ixlazo.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageGalleryPlugin extends CordovaPlugin {
    private static final String TAG = ImageGalleryPlugin.class.getName();

    /**
     * Reset to null only by removeImageGallery, so after a back-key dismissal it still holds the
     * hidden dialog, which the next open replaces.
     */
    private Dialog mImageGalleryDialog;
    /**
     * Set on each successful load to give the image view pinch-zoom and pan.
     */
    private PhotoViewAttacher mAttacher;
    private ImageView mImageView;
    private ProgressBar mProgressBar;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // args.getString(0) throws JSONException when no first argument is passed, before any
        // dialog work starts.
        if (action.equals("open")) {
            final String url = args.getString(0);
            showImageGallery(url);
        } else if (action.equals("close")) {
            removeImageGallery();
        } else {
            return false;
        }

        // Both known actions return true at once; the dialog work happens later on the UI thread,
        // and callbackContext is never answered.
        return true;
    }

    private void showImageGallery(final String url) {
        // A second open while the dialog is showing is ignored. This check runs off the UI thread,
        // so it is made again on the UI thread, where an open posted just before builds its dialog.
        if (mImageGalleryDialog == null || !mImageGalleryDialog.isShowing()) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mImageGalleryDialog != null && mImageGalleryDialog.isShowing()) {
                        return;
                    }
                    final Context context = webView.getContext();

                    mImageGalleryDialog = new Dialog(context, R.style.Theme_AppCompat_NoActionBar);
                    // Masking the window flags with FLAG_FULLSCREEN and comparing the result to it
                    // is true only when that bit is set, so the dialog goes full screen only over
                    // a full-screen activity.
                    if ((cordova.getActivity().getWindow().getAttributes().flags &
                            WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                        mImageGalleryDialog.getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }

                    mImageGalleryDialog.setContentView(R.layout.dialog_image_gallery);
                    // Cancelable lets the back key dismiss the dialog; that runs the dismiss
                    // listener below but leaves the fields set.
                    mImageGalleryDialog.setCancelable(true);
                    Toolbar toolbar = mImageGalleryDialog.findViewById(R.id.toolbar);
                    Drawable upArrow = context.getResources().getDrawable(R.drawable.ic_close_black);
                    // SRC_ATOP tints every opaque pixel of the close icon white while keeping its
                    // alpha.
                    upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    toolbar.setNavigationIcon(upArrow);
                    toolbar.setNavigationOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeImageGallery();
                        }
                    });

                    mProgressBar = mImageGalleryDialog.findViewById(R.id.progress_bar);
                    mImageView = mImageGalleryDialog.findViewById(R.id.image);

                    Picasso.with(context)
                            .load(url)
                            .into(mImageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    // Zooming is attached only once an image has loaded; after an
                                    // error the view stays plain.
                                    mAttacher = new PhotoViewAttacher(mImageView);
                                    mProgressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {
                                    Log.e(ImageGalleryPlugin.TAG, "Image could not be loaded.");
                                    mProgressBar.setVisibility(View.GONE);
                                }
                            });

                    // Dialog open/close animation
                    mImageGalleryDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                    mImageGalleryDialog.show();

                    // Make sure orientation changes are allowed and the orientation is unspecified
                    cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                    // Fires for the toolbar close, removeImageGallery and the back key alike, so
                    // the activity returns to portrait however the dialog closes.
                    mImageGalleryDialog.setOnDismissListener(new Dialog.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Lock the orientation back to portrait
                            cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    });
                }
            });
        }
    }

    private void removeImageGallery() {
        // Get the activity
        Activity activity = cordova.getActivity();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A close with no dialog showing does nothing, so repeated closes and the one from
                // onDestroy have no effect.
                if (mImageGalleryDialog != null && mImageGalleryDialog.isShowing()) {
                    mImageGalleryDialog.dismiss();
                    mImageGalleryDialog = null;
                    mImageView = null;
                    mProgressBar = null;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        removeImageGallery();
    }
}

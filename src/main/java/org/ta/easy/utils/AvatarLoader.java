/*
 * Loads an avatar bitmap with Glide, either from a URI or from an image returned in an Intent, and
 * acts as the listener for its own requests. A loaded bitmap is posted to the ImageView on the
 * main thread and written to a file on a new thread, and the result of that write replaces path. A
 * failed load shows the default user icon instead. Because path is set from that thread, getPath
 * can still return the previous value right after a load.
 */
package org.ta.easy.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import org.ta.easy.R;

import java.io.IOException;

@SuppressWarnings("unused")
public final class AvatarLoader extends ContextWrapper implements RequestListener<Bitmap> {
    private final ImageView mImageView;
    private final RequestManager mGlideRequestManager;
    private String path;

    public AvatarLoader(Context context, ImageView imageView) {
        super(context);
        mImageView = imageView;
        // Requests are bound to the application context, so they are not tied to the lifecycle of
        // the screen that owns the view.
        mGlideRequestManager = Glide.with(getApplicationContext());
    }

    public void getAvatar(Uri url){
        if(mGlideRequestManager != null) {
            // submit() loads into a detached target rather than into the view, so the view is
            // updated only from the listener callbacks below.
            mGlideRequestManager.asBitmap().load(url).listener(this).submit();
        }
    }

    public void setAvatar(Intent data) throws IOException {
        // Decodes the full-size image from the returned content URI synchronously on the calling
        // thread, before Glide scales it.
        final Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
        if(mGlideRequestManager != null) {
            // Scales and crops the picked image to fill a 300 by 300 square.
            mGlideRequestManager.asBitmap().load(bitmap).apply(new RequestOptions()
                    .override(300, 300)
                    .centerCrop()
            ).listener(this).submit();
        }
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    private void updatePath(final Bitmap bitmap){
        new Thread(new Runnable() {
            @Override
            public void run() {
                path = BitmapUtil.saveImageFile(getApplicationContext(), bitmap);
            }
        }).start();
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        // Glide calls its listeners on its own thread: the view is set on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_user));
            }
        });
        // Returning false leaves Glide to carry out its own failure handling after this listener.
        return false;
    }

    @Override
    public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
        updatePath(resource);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mImageView.setImageBitmap(resource);
            }
        });
        return false;
    }
}

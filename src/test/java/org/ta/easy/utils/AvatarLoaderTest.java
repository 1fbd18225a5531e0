/*
 * Checks AvatarLoader with a real picked image: a 600 by 400 PNG is written to the cache directory
 * and its file Uri is passed in an Intent to setAvatar. The test then waits until the ImageView
 * shows a picture and getPath names the file "taxiadmin" in the files directory. That file must be
 * non-empty, and the bitmap shown must be 300 by 300, so the picked image is not shown at its own
 * size.
 */
package org.ta.easy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.ta.easy.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AvatarLoaderTest {

    @Test
    public void pickedImageIsShownAndSavedForTheDrawer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView photo = new ImageView(app);
        AvatarLoader loader = new AvatarLoader(app, photo);

        loader.setAvatar(new Intent().setData(Uri.fromFile(picked)));

        // the drawer reads the picture from the file "taxiadmin"; the view gets it on the main thread
        File saved = new File(app.getFilesDir(), "taxiadmin");
        // getPath may still be null; the ternary then compares the file with null, which is false,
        // so polling goes on until both the view and the path are set.
        assertTrue(AppHost.waitFor(() -> photo.getDrawable() != null && saved.equals(loader.getPath() == null ? null : new File(loader.getPath())), 10000));
        assertTrue(saved.length() > 0);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(300, shown.getWidth());
        assertEquals(300, shown.getHeight());
    }
}

/*
 * Tests the SDK's shareImage. It writes a solid red 1080x200 PNG to the cache, shares it, then
 * reads the chooser intent that was started and decodes the image the SDK wrote out, to check its
 * size and pixels.
 */
package com.galnotra.sdk.uni.inde;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import android.support.v4.content.FileProvider;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

public class ShareImageTest extends GameTestBase {

    /**
     * Writes the red test picture as shot.png in the app cache and returns its path.
     */
    private String picture() throws Exception {
        // FileProvider keeps its roots for the process; this test's cache folder is new
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Bitmap picture = Bitmap.createBitmap(1080, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        File file = new File(app.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** The shared picture, after checking it went out through the SDK's provider in a chooser. */
    private Bitmap shared() {
        // A one-element array lets the lambda hand back the intent it finds while polling.
        final Intent[] chooser = new Intent[1];
        idleUntil(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.galnotra.sdk.uni.inde.lilith.uni.inde.sdk.provider", uri.getAuthority());
        // The image that was actually shared is read back from tempImage.png in the external
        // cache.
        return BitmapFactory.decodeFile(new File(activity.getExternalCacheDir(), "tempImage.png").getPath());
    }

    @Test
    public void shareImageStacksTheWatermarkScaledToThePictureWidth() throws Exception {
        startGame();
        UniIndeSDK.getInstance().shareImage(activity, picture());
        Bitmap shared = shared();
        // the 540x100 watermark scaled to 1080 wide is 200 high
        assertEquals(1080, shared.getWidth());
        // The picture's 200 rows plus the scaled watermark's 200 rows, stacked vertically, give
        // 400.
        assertEquals(400, shared.getHeight());
        // The point (540,100) lies in the picture half and stays red. The point (540,300) lies in
        // the watermark half and has the watermark's grey.
        assertEquals(Color.RED, shared.getPixel(540, 100));
        assertEquals(Color.rgb(0x44, 0x44, 0x44), shared.getPixel(540, 300));
    }

    @Test
    public void aMissingWatermarkSharesThePictureAlone() throws Exception {
        startGame();
        // A watermark name with no matching file still shares, without a mark, so the height stays
        // at 200.
        UniIndeSDK.getInstance().shareImage(activity, picture(), "no_such_mark.png");
        Bitmap shared = shared();
        assertEquals(1080, shared.getWidth());
        assertEquals(200, shared.getHeight());
    }
}

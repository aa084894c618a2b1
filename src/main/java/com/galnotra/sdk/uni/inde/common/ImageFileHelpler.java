/*
 * Composes a picture with an optional watermark strip and offers it through the system share
 * chooser. shareImage starts a new thread that decodes the picture from a file path and the
 * watermark from the app's assets. It draws the watermark below the picture, scaled to the
 * picture's width, writes the result as a PNG in the external cache directory, and fires an
 * ACTION_SEND chooser for it. The call returns before any of this work is done.
 */
package com.galnotra.sdk.uni.inde.common;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageFileHelpler {

    public static void shareImage(final Activity activity, final String path, final String watermarkName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap front = null;
                // A null name, a missing asset or an undecodable image all leave front null, and
                // the picture is then shared without a watermark.
                if (watermarkName != null) {
                    //获取到assets
                    AssetManager am = activity.getResources().getAssets();
                    InputStream is;
                    try {
                        is = am.open(watermarkName);
                        front = BitmapFactory.decodeStream(is);
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (null == front) {
                    Log.i("ImageFileHelpler", "share lilith_inde_water_mark is null");
                }

                //1.原图
                Bitmap background = BitmapFactory
                        .decodeFile(path);
                // An undecodable source path ends the work here with only a log line; nothing is
                // written or shared.
                if (null == background) {
                    Log.i("ImageFileHelpler", "share background is null");
                } else {
                    int bgWith = background.getWidth();
                    int bgHeight = background.getHeight();

                    int frontWith = 0;
                    int frontHeight = 0;

                    if (null != front) {
                        frontWith = front.getWidth();
                        frontHeight = front.getHeight();
                    }

                    // Canvas width is the wider of the two images, and its height adds the
                    // watermark's height after scaling it to the picture's width. Example: a
                    // 1080x1920 picture with a 540x100 watermark gives scale 2, height 1920 +
                    // 1080*100/540 = 2120, and width 1080. With no watermark, frontHeight stays 0
                    // and the canvas matches the picture.
                    Bitmap newbmp = Bitmap
                            .createBitmap(bgWith > frontWith ? bgWith : frontWith,
                                    frontHeight == 0 ? bgHeight : (int)((bgWith * (float)frontHeight / frontWith) + bgHeight),
                                    Bitmap.Config.ARGB_8888);
                    Canvas cv = new Canvas(newbmp);
                    cv.drawBitmap(background, 0, 0, null); // 在 0，0坐标开始画入原图
                    if (front != null) {
                        Matrix matrix = new Matrix();
                        //水印按原图宽度缩放
                        matrix.postScale((float) bgWith / frontWith, (float) bgWith / frontWith);
                        //Resize the bitmap
                        Bitmap resize = Bitmap.createBitmap(front, 0, 0, frontWith, frontHeight, matrix, true);
                        if (resize != null) {
                            // Drawn at y = bgHeight, directly below the picture, filling the strip
                            // added to the canvas height.
                            cv.drawBitmap(resize, 0, bgHeight, null); // 在原图上 0，bgHeight位置画入水印
                        }
                    }
                    cv.save(Canvas.ALL_SAVE_FLAG);
                    cv.restore();
                    Uri imageUri = null;
                    // The fixed name means each share overwrites the previous temp image.
                    String filepath = activity.getExternalCacheDir() + File.separator + "tempImage.png";
                    FileOutputStream fileOutPutStream = null;

                    try {
                        fileOutPutStream = new FileOutputStream(filepath);
                        newbmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutPutStream);
                        fileOutPutStream.flush();
                        fileOutPutStream.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed write skips the share; the finally block still closes the
                        // stream first.
                        return; // no picture to share
                    } finally {
                        if (fileOutPutStream != null) {
                            try {
                                fileOutPutStream.flush();
                                fileOutPutStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        imageUri = SDKFileProvider.getUriForFile(activity, filepath);
                    } else {
                        imageUri = Uri.fromFile(new File(filepath));
                    }

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);

                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    intent = Intent.createChooser(intent, "");
                    activity.startActivity(intent);

                }
            }
        }).start();

    }

}

/*
 * Takes one screenshot: the service enters the foreground, builds a MediaProjection from the
 * result code and data Intent passed as extras, mirrors the screen into an ImageReader through a
 * virtual display, then saves the first frame it gets as filesDir/cache/<imageName>.png and stops
 * itself. The projection, display and reader are held in fields so that onDestroy can release
 * them.
 */
package com.sysavan.biggerteaching.ui.ser;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.sysavan.biggerteaching.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Takes one screenshot through MediaProjection as a foreground service (required from Android O
 * on) and saves it as a PNG under filesDir/cache/imageName, where the doodle board lists its notes.
 */
public class ScreenRecorderService extends Service {
    private static final String CHANNEL_ID = "screen_capture";
    private static final int NOTIFICATION_ID = 0x5c4;

    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the early exits and before getMediaProjection, which from Android 10 on
        // needs the service already in the foreground with the media projection type.
        startForeground();
        // A null intent carries no projection grant, so there is nothing to capture.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String imageName = intent.getStringExtra("imageName");
        int code = intent.getIntExtra("code", 0);
        Intent data = intent.getParcelableExtra("data");
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager != null && data != null) {
            mediaProjection = manager.getMediaProjection(code, data);
        }
        // Also covers a missing manager or a missing data extra.
        if (mediaProjection == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        capture(new File(new File(getFilesDir(), "cache"), imageName + ".png"));
        return START_NOT_STICKY;
    }

    private void startForeground() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "截屏", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(R.mipmap.ic_launcher_round).setContentText("正在截屏").build();
        // From Android 10 on, the foreground type has to name media projection for the capture to
        // be allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void capture(final File file) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Sized to the screen in pixels; RGBA_8888 matches the byte order that ARGB_8888 bitmaps
        // read, and up to three images let acquireLatestImage skip older frames.
        imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 3);
        // From Android 14 on, a projection captures only with a callback registered.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                }
            }
        }, null);
        // AUTO_MIRROR fills the reader's surface with the contents of the default display.
        virtualDisplay = mediaProjection.createVirtualDisplay("screen_shot", metrics.widthPixels,
                metrics.heightPixels, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(), null, null);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireLatestImage();
                // acquireLatestImage returns null when no new frame is ready.
                if (image == null) {
                    return;
                }
                Image.Plane plane = image.getPlanes()[0];
                ByteBuffer buffer = plane.getBuffer();
                // Rows can carry padding: width 1080, pixelStride 4 and rowStride 4352 leave 32
                // bytes, which is 8 pixels, so the bitmap is 1088 wide and each row of the buffer
                // lands on a row of the bitmap.
                int width = image.getWidth() + (plane.getRowStride() - plane.getPixelStride() * image.getWidth())
                        / plane.getPixelStride();
                Bitmap bitmap = Bitmap.createBitmap(width, image.getHeight(), Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                // Crops the padding columns off, back to the true image width.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, image.getWidth(), image.getHeight());
                // Closing hands the buffer back to the reader.
                image.close();
                save(bitmap, file);
                // Stopping leads to onDestroy, which releases the display, the reader and the
                // projection.
                stopSelf();
            }
        }, null);
    }

    private void save(Bitmap bitmap, File file) {
        // Creates the cache folder the first time.
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (IOException e) {
            // A write failure is only logged; the service still stops.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // The display is released before the reader whose surface it draws into is closed.
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (imageReader != null) {
            imageReader.close();
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
        }
        super.onDestroy();
    }
}

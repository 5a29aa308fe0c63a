/*
 * Hosts a transparent doodle view created by XSRMService and, when that view reports a capture
 * status, takes a screenshot of the display. The activity registers itself as the practice
 * delegate, so onPracticeStatus receives each status; the matching code asks for screen-capture
 * consent, and onActivityResult either hands the grant to ScreenRecorderService (Android 8 and
 * later) or captures one frame itself through an ImageReader-backed virtual display. Screen size
 * and density are shared fields filled in before capture, and the image name from the status
 * message becomes the PNG file name under the app's files/cache directory.
 */
package com.sysavan.biggerteaching.ui.ac;

import static android.hardware.display.DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.LogUtils;
import com.sysavan.biggerteaching.R;
import com.sysavan.biggerteaching.ui.ser.ScreenRecorderService;
import com.sysavan.biggerteaching.util.UI_Utility;
import com.zennolia.xsrmservice.XSPracticeStatus;
import com.zennolia.xsrmservice.XSRMPracticeResult;
import com.zennolia.xsrmservice.XSRMPracticeResultDelegate;
import com.zennolia.xsrmservice.XSRMService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class DoodleLayoutActivity extends Activity implements XSRMPracticeResultDelegate {

    /**
     * Status value that triggers a screenshot; onPracticeStatus compares status.value against it.
     */
    private int startScreenShot = 0xFFFF;
    private int addSmallDoodle = 0xFFF1;
    private int removeSmallDoodle = 0xFFF2;
    private int removeDoodle = 0xFFF3;


    private int widthScreen;//屏幕宽度
    private int heightScreen;//屏幕高度


    private String imageName;

    private String currentPageName;


    private Intent serviceIntent;
    private MediaProjectionManager projectionManager;

    private RelativeLayout rlDoodleLayout;
    private int dpiScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UI_Utility.setFullScreen(DoodleLayoutActivity.this,false);
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());


        initView();
    }

    protected int getLayoutId() {
        return R.layout.pop_doodle_view;
    }

    protected void initView() {
        // Clears the decor view background so only the doodle content paints the window.
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        rlDoodleLayout = findViewById(R.id.rl_doodle_layout_content);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // These pixel sizes are reused when sizing the capture; getMetrics reports the app area,
        // which may exclude system decorations.
        wm.getDefaultDisplay().getMetrics(metrics);
        widthScreen = metrics.widthPixels;
        heightScreen = metrics.heightPixels;

        // The activity passes itself as delegate, which routes doodle callbacks into
        // onPracticeStatus, onPracticeAction and onPracticeResult below.
        View doodleView = XSRMService.createDoodleView(this, currentPageName, this);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rlDoodleLayout.addView(doodleView, params2);
    }

    @Override
    public boolean onPracticeAction(int action) {
        return false;
    }

    @Override
    public void onPracticeStatus(XSPracticeStatus status) {
        RelativeLayout.LayoutParams smallParams2 = new RelativeLayout.LayoutParams(widthScreen / 2, heightScreen / 2);

        // Only the screenshot code acts, using the status message as the image name; every status
        // is logged either way.
        if (startScreenShot == status.value){
            startScreenShot(status.message);
        }


        LogUtils.e("**-- " +  status.toString());
    }

    /**
     * Refreshes width, height and density so the capture matches the current orientation, then
     * asks the user for screen-capture consent; the answer arrives in onActivityResult with
     * request code 123.
     */
    private void startScreenShot(String imageName) {
        this.imageName = imageName;

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            widthScreen = metrics.widthPixels;
            heightScreen = metrics.heightPixels;
            dpiScreen = metrics.densityDpi;
        }
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        if (projectionManager != null) {
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 123);
        }


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores results for other requests, denied consent or a missing data intent, because a
        // MediaProjection can only be obtained from an OK result together with its data intent.
        if (requestCode != 123 || resultCode != RESULT_OK || data == null) {
            return;
        }
        serviceIntent = new Intent(this, ScreenRecorderService.class);
        // Prefixes the image name with the page folder when one is set, e.g. page "lesson1" and
        // name "p3" give "lesson1/p3", matching the subfolder checkSavePath creates.
        if (!TextUtils.isEmpty(currentPageName)) {
            serviceIntent.putExtra("imageName", currentPageName + "/" + imageName);
        } else {
            serviceIntent.putExtra("imageName", imageName);
        }
        // Called for its side effect of creating the save directory, so it exists before any
        // capture is saved; the returned path is not used here.
        checkSavePath();
        serviceIntent.putExtra("code", resultCode);
        serviceIntent.putExtra("data", data);

        // 启动服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 on, the grant goes to ScreenRecorderService, started as a foreground
            // service, together with the result code and data extras.
            startForegroundService(serviceIntent);
        } else {

            // Older versions capture directly in this activity; failures from getMediaProjection
            // or the capture setup are printed and ignored.
            try {
                // 获取MediaProjection实例
                MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                if (null != mediaProjection) {
                    getBitmap(mediaProjection);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds files/cache or files/cache/<page>, creating missing parent folders, and returns the
     * path even if mkdirs failed.
     */
    protected String checkSavePath() {

        String pathDir = getFilesDir().getAbsolutePath();
        String pathDirHis = "";
        if (!TextUtils.isEmpty(currentPageName)) {
            pathDirHis = pathDir + "/" + String.format("%s", "cache") + "/" + currentPageName;
        } else {
            pathDirHis = pathDir + "/" + String.format("%s", "cache");
        }
        File fileHis = new File(pathDirHis);
        if (!fileHis.exists())
            fileHis.mkdirs();
        return pathDirHis;
    }

    private void getBitmap(final MediaProjection mediaProjection) {
        // The reader matches the screen size in RGBA_8888, the byte order ARGB_8888 bitmaps use in
        // memory, and can hold up to three frames.
        ImageReader mImageReader = ImageReader.newInstance(widthScreen, heightScreen, PixelFormat.RGBA_8888, 3);
        // The virtual display mirrors the screen into the reader's surface at the current density.
        final VirtualDisplay virtualDisplay = mediaProjection.createVirtualDisplay("screen_shot", widthScreen, heightScreen, dpiScreen,
                VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, null);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                Image image = imageReader.acquireNextImage();
                int width = image.getWidth();
                int height = image.getHeight();
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                // Rows may be padded, so the bitmap width includes the padding in pixels: width
                // 1080, pixel stride 4 and row stride 4352 give 1080 + (4352 - 4320) / 4 = 1088,
                // so the buffer exactly fills the bitmap for copyPixelsFromBuffer; the extra
                // columns stay in the saved PNG.
                int width1 = width + (planes[0].getRowStride() - planes[0].getPixelStride() * width) /
                        planes[0].getPixelStride();

                Bitmap bmp = Bitmap.createBitmap(width1, height, Bitmap.Config.ARGB_8888);
                bmp.copyPixelsFromBuffer(buffer);
                String name = imageName + ".png";
                String name1 = checkSavePath() + "/" + name;
                LogUtils.e("--  hello jpg  **  filePath  =  " + name1);


                saveBitmap(bmp, name1);
                // After the first frame, the image, listener, virtual display, reader and
                // projection are released in turn, so one consent yields a single screenshot.
                image.close();
                imageReader.setOnImageAvailableListener(null, null);
                virtualDisplay.release();
                imageReader.close();
                mediaProjection.stop();
            }
        }, null);
    }


    /**
     * Writes a lossless PNG, where the quality value 100 has no effect; I/O errors are printed and
     * swallowed, so callers cannot tell whether the file was written.
     */
    private void saveBitmap(Bitmap b, String strFileName) {
        try {
            FileOutputStream fos = new FileOutputStream(strFileName);
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPracticeResult(XSRMPracticeResult xsrmPracticeResult) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the recorder service only if onActivityResult started one.
        if (serviceIntent != null) {
            stopService(serviceIntent);
        }
    }
}

/*
 * Hosts a full-screen web page whose URL comes from the launching Intent, and links that page to
 * native sounds, navigation and a loading overlay. initUi configures the WebView, registers a
 * JavaScript bridge under "callAndroid" and loads the URL. Bridge callbacks (jsCall, play, goBack
 * and others) do not touch views directly: each posts a Message whose arg1 code the shared handler
 * switches on. Video full-screen requests from the chrome client move the player view into a black
 * holder on the decor view and back again. File-chooser results are routed to whichever upload
 * callback is pending, and onDestroy releases the handler queue, the SoundPool and the WebView, in
 * that order.
 */
package com.sysavan.biggerteaching.ui.ac.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.LogUtils;
import com.sysavan.biggerteaching.R;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.CacheManager;
import com.tencent.smtt.sdk.GeolocationPermissions;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebIconDatabase;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.smtt.sdk.WebViewDatabase;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Also serves as the bridge's callback target, so the page's JavaScript reaches the methods near
 * the end of the class.
 */
public class WebActivity extends AppCompatActivity implements JSCallAndroid.JsCallInterface {

    /**
     * Black holder added to the decor view while a custom (full-screen) view is showing; null
     * otherwise.
     */
    private FrameLayout fullscreenContainer;
    /**
     * Non-null exactly while a custom view is shown; showCustomView and hideCustomView use it as
     * the "already showing" flag.
     */
    private View customView;
    private IX5WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Pending single-Uri upload callback; cleared to null once a result, or null, has been
     * delivered.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending multi-Uri upload callback; onActivityResult tries it before uploadMessage.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Request code that marks results coming back from openImageChooserActivity.
     */
    private final static int FILE_CHOOSER_RESULT_CODE = 10000;

    public static String WEB_URL = "WEB_URL";
    public static String WEB_title = "WEB_title";
    public static String WEB_SUB_title = "WEB_SUB_title";
    public static String SHARE_IMG_TYPE = "share_img";

    String webUrl;
    WebView tWeb;
    RelativeLayout all_load;

    String webtitle;
    String subTitle;
    String imgType;
    /**
     * Sound engine whose sample IDs are stored in the soundPool map by name; released and set to
     * null in onDestroy.
     */
    SoundPool h_SoundPool;
    long lasttime = 0L;



    /**
     * -1 is MATCH_PARENT, so views added with these params fill their parent in both directions.
     */
    protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(-1, -1);


    @SuppressLint({"JavascriptInterface", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // Lets content lay out behind the status bar and asks for dark status-bar icons.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // FLAG_FULLSCREEN hides the status bar; setStatusBarVisibility later toggles this same
        // flag.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,//全屏
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_web_layout);
        // Requests a translucent window surface once the content view is in place.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        initUi();
        // Sounds are loaded after the page has started loading, so early play calls can find a
        // name missing from the map and do nothing.
        initSoundPool();
    }

    /**
     * Reads the URL, title, subtitle and share-image extras from the Intent, then wires up the
     * WebView and starts loading.
     */
    protected void initUi() {


        webUrl = getIntent().getStringExtra(WEB_URL);
        tWeb = findViewById(R.id.tweb);
        all_load = findViewById(R.id.all_load);
        webtitle = getIntent().getStringExtra(WEB_title);
        subTitle = getIntent().getStringExtra(WEB_SUB_title);
        imgType = getIntent().getStringExtra(SHARE_IMG_TYPE);

        // Must run before the setWebViewClient call below, because that call replaces the client
        // installed inside initWebView.
        initWebView();

        //其他活动注入JS
        tWeb.addJavascriptInterface(new JSCallAndroid(this, this), "callAndroid");//"callAndroid" js端调用name
        // This client is the one in effect for navigation: it handles the payment URLs specially
        // and keeps every other link inside this WebView.
        tWeb.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);

            }

            // Cancelling makes a page with a certificate error stop loading instead of going on.
            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                sslErrorHandler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String str) {
                // Matching payment pages are reloaded with an extra Referer header; returning true
                // stops the WebView from also loading them without it.
                if (str.contains("wx.tenpay.com/cgi-bin")) {
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", "https://www.teachsite.example/");
                    webView.loadUrl(str, extraHeaders);
                    return true;
                } else if (str.startsWith("weixin://wap/pay?")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(str);
                    intent.setData(content_url);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        LogUtils.e("holy-->", "web-->", e);
                    }
                    return true;
                } else {

                    // All other URLs, whatever their scheme, are loaded into this same view.
                    tWeb.loadUrl(str);
                    return true;
                }


            }
        });
        // A missing WEB_URL extra makes webUrl null here.
        tWeb.loadUrl(webUrl);

    }

    /**
     * Shows the loading overlay; closeLoad1 hides it again.
     */
    public void showLoad() {
        all_load.setVisibility(View.VISIBLE);
    }

    /**
     * Created on the activity's thread, so every case below runs there even when a bridge method
     * posts from another thread. arg1 carries the action code.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int param = msg.arg1;
            switch (param) {
                // Code 1, posted by closeLoad, hides the overlay.
                case 1:
                    closeLoad1();
                    break;
                // Code 3, posted by jsCallBack and goBack, runs the normal back handling, which
                // finishes the activity.
                case 3:
                    onBackPressed();
                    break;
                case 4:
                    msg.obj.toString();
                    break;
                // Code 5 opens another instance of this activity on the URL carried in obj.
                case 5:
                    String action = msg.obj.toString();
                    Intent intent = new Intent(WebActivity.this, WebActivity.class);
                    intent.putExtra(WEB_URL, action);
                    startActivity(intent);
                    break;
                // Code 7, posted by play: looks up the name in the soundPool map and plays it
                // once. For example "c1-3" gives the ID returned when R.raw.c1_3 was loaded; an
                // unknown name yields null and nothing plays.
                case 7:
                    String sound= msg.obj.toString();
                    Integer soundId = soundPool.get(sound);
                    if (soundId != null) {
                        // Full volume on both channels, priority 0, loop 0 (play once, no repeat),
                        // normal rate 1.0.
                        h_SoundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
                    }
                    break;
            }
        }
    };


    /**
     * Posts code 1 instead of hiding the view itself, so the visibility change happens on the
     * handler's thread.
     */
    public void closeLoad() {
        LogUtils.i("holy-->","web-->", "closeLoad");
        Message msg = new Message();
        msg.arg1 = 1;
        handler.sendMessage(msg);
    }

    public void closeLoad1() {
        all_load.setVisibility(View.GONE);
    }


    /**
     * Turns on JavaScript, DOM and database storage, wide viewport with overview fit, pinch zoom
     * without on-screen controls, and autoplay without a user gesture.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings webSettings = tWeb.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDatabaseEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setSavePassword(true);

        // Only http and https links are reloaded in place; any other scheme returns false. This
        // client is replaced by the one set later in initUi.
        tWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                }
                return false;
            }

            // Overload taking a request object: URLs containing "teachsite" return true (handled),
            // others false. On versions below LOLLIPOP it returns false.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return request.getUrl().toString().contains("teachsite");
                }
                return false;
            }
        });

        // The chrome client only forwards the custom-view show and hide events to the activity;
        // progress is passed on unchanged.
        tWeb.setWebChromeClient(new WebChromeClient() {


            @Override
            public void onProgressChanged(WebView webView, int i) {
                super.onProgressChanged(webView, i);
            }

            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
                WebActivity.this.showCustomView(view, customViewCallback);
            }

            @Override
            public void onHideCustomView() {
                WebActivity.this.hideCustomView();
            }
        });
    }

    /**
     * Black full-screen backdrop that holds the custom view on top of the page.
     */
    static class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        /**
         * Consuming every touch stops taps that miss the custom view from reaching the page
         * underneath.
         */
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }

    /**
     * 显示自定义视图。
     */
    private void showCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            // Telling the new view's callback it is hidden makes the engine drop it, so only one
            // custom view is ever attached.
            callback.onCustomViewHidden();
            return;
        }

// Add the custom view to its container.
        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        // The view is wrapped in a fresh holder, and the holder is added to the window's decor
        // view, so it covers the whole window.
        fullscreenContainer = new FullscreenHolder(this);
        fullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
        decor.addView(fullscreenContainer, COVER_SCREEN_PARAMS);
        customView = view;
        setStatusBarVisibility(false);
        // Saved so hideCustomView can tell the engine when the view has been taken down.
        customViewCallback = callback;
    }

    /**
     * Does nothing if no custom view is showing. Otherwise it restores the status bar, detaches
     * the holder, clears both references and only then calls the saved callback, so a new show
     * request afterwards is accepted.
     */
    private void hideCustomView() {
        if (customView == null) {
            return;
        }

// Hide the custom view.
        setStatusBarVisibility(true);
        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        decor.removeView(fullscreenContainer);
        fullscreenContainer = null;
        customView = null;
        customViewCallback.onCustomViewHidden();
    }


    /**
     * setFlags(flag, mask) only changes the FULLSCREEN bit: visible=true passes 0 and clears it,
     * showing the status bar; visible=false passes FLAG_FULLSCREEN and sets it, hiding the bar.
     */
    private void setStatusBarVisibility(boolean visible) {
        int flag = visible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(flag,//全屏
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }


    /**
     * Open file chooser
     */
    private void openImageChooserActivity() {
        // Builds a chooser for openable content; its result returns to onActivityResult with
        // FILE_CHOOSER_RESULT_CODE.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        i.setType("file/*");
        i.setType("*/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    /**
     * Delivers a picked file, or null, to whichever upload callback is pending, so the web page's
     * file input always gets an answer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // With no upload pending there is nothing to answer, so the result is ignored.
            if (null == uploadMessage && null == uploadMessageAboveL) return;
            // A cancelled pick or a missing Intent gives null; otherwise it is the single picked
            // Uri.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        } else {
            // A result for some other request code still releases a pending upload with null, so
            // the page does not wait for an answer forever.
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            } else if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }
        }
    }

    /**
     * Builds the Uri array for the multi-file callback: null on cancel or when there is no Intent,
     * otherwise the picked items.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Each ClipData item goes into its own slot; for example two picked images give a
                // two-element array.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A non-null data string replaces any array built from ClipData with a one-element
                // array holding that Uri.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // The callback is used once and then cleared, which marks the upload as answered.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    /**
     * Back first walks the WebView's history, and only leaves the activity when there is no
     * earlier page.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && tWeb.canGoBack()) {
            tWeb.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Queued messages are removed first so none can run after the sound pool is released or
        // tWeb is set to null.
        handler.removeCallbacksAndMessages(null);
        if (h_SoundPool != null) {
            h_SoundPool.release();
            h_SoundPool = null;
        }
        if (tWeb != null) {
            tWeb.destroy();
            tWeb = null;
        }
        super.onDestroy();
    }

    /**
     * Wipes the engine's web storage, saved logins and HTTP auth, form data, icons and geolocation
     * grants, then deletes the files in the cache directory, the directory itself and the two
     * WebView databases.
     */
    private void clearWebView() {
        WebStorage.getInstance().deleteAllData();
        WebViewDatabase.getInstance(this).clearUsernamePassword();
        WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
        WebViewDatabase.getInstance(this).clearFormData();
        WebIconDatabase.getInstance().removeAllIcons();
        GeolocationPermissions.getInstance().clearAll();
        File dir = CacheManager.getCacheFileBaseDir();
        if (dir != null && dir.exists() && dir.isDirectory()) {
            // listFiles deletes only the entries directly inside dir; the dir.delete call after
            // the loop can only succeed once dir is empty.
            for (File file : dir.listFiles()) {
                file.delete();
            }
            dir.delete();
        }
        this.deleteDatabase("webview.db");
        this.deleteDatabase("webviewCache.db");

    }


    /**
     * Bridge call that hides the loading overlay by way of closeLoad.
     */
    @Override
    public void jsCall() {
        closeLoad();
    }

    /**
     * Bridge call: the sound name travels in obj with code 7, and the handler looks it up and
     * plays it.
     */
    @Override
    public void play(String name) {
        LogUtils.i("holy-->",  "name", name);
        Message msg = new Message();
        msg.arg1 = 7;
        msg.obj = name;
        handler.sendMessage(msg);
    }


    @Override
    public void changeLan(String name) {

    }

    /**
     * Bridge call that posts code 3, running the activity's back handling on the handler thread.
     */
    @Override
    public void jsCallBack() {
        Message msg = new Message();
        msg.arg1 = 3;
        handler.sendMessage(msg);
    }

    /**
     * Posts code 2 to the handler.
     */
    @Override
    public void jsCallLoginError() {
        Message msg = new Message();
        msg.arg1 = 2;
        handler.sendMessage(msg);
    }

    @Override
    public void jsShareData(String json, String type) {

    }

    /**
     * Same effect as jsCallBack: code 3, back handling on the handler thread.
     */
    @Override
    public void goBack() {
        Message msg = new Message();
        msg.arg1 = 3;
        handler.sendMessage(msg);
    }

    /**
     * Posts code 4 with the URL in obj.
     */
    @Override
    public void share(String url) {
        Message msg = new Message();
        msg.arg1 = 4;
        msg.obj = url;
        handler.sendMessage(msg);
    }


    /**
     * Posts code 6 with the number in obj.
     */
    @Override
    public void makeACall(String mobile) {
        Message msg = new Message();
        msg.arg1 = 6;
        msg.obj = mobile;
        handler.sendMessage(msg);
    }
    /**
     * Maps the names the page passes to play onto the sample IDs that SoundPool.load returned.
     */
    Map<String, Integer> soundPool = new HashMap<>();

    /**
     * Creates a pool that plays one stream at a time on the music stream, then queues every raw
     * clip. load returns an ID at once and decodes in the background.
     */
    private void initSoundPool(){
        // From LOLLIPOP on the pool comes from the Builder with audio attributes; older versions
        // use the constructor with the same limit of one stream and the music stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            //传入音频数量
            builder.setMaxStreams(1);
            //AudioAttributes是一个封装音频各种属性的方法
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            //设置音频流的合适的属性
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            //加载一个AudioAttributes
            builder.setAudioAttributes(attrBuilder.build());
            h_SoundPool = builder.build();
        } else {
            //第一个参数是可以支持的声音数量，第二个是声音类型，第三个是声音的品质
            h_SoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }

        // Keys are the resource names with hyphens instead of underscores, for example "c2-10" for
        // R.raw.c2_10. The exceptions are "_empty", which loads v_empty, and "right", which loads
        // right2.
        soundPool.put("_empty", h_SoundPool.load(this, R.raw.v_empty, 0));
        soundPool.put("_c2-10", h_SoundPool.load(this, R.raw._c2_10, 0));
        soundPool.put("_c2-11", h_SoundPool.load(this, R.raw._c2_11, 0));
        soundPool.put("_c2-12", h_SoundPool.load(this, R.raw._c2_12, 0));
        soundPool.put("_c1-1", h_SoundPool.load(this, R.raw._c1_1, 0));
        soundPool.put("_c1-2", h_SoundPool.load(this, R.raw._c1_2, 0));
        soundPool.put("_c1-3", h_SoundPool.load(this, R.raw._c1_3, 0));
        soundPool.put("_c1-4", h_SoundPool.load(this, R.raw._c1_4, 0));
        soundPool.put("_c1-5", h_SoundPool.load(this, R.raw._c1_5, 0));
        soundPool.put("_c1-6", h_SoundPool.load(this, R.raw._c1_6, 0));
        soundPool.put("_c1-7", h_SoundPool.load(this, R.raw._c1_7, 0));
        soundPool.put("_c1-8", h_SoundPool.load(this, R.raw._c1_8, 0));
        soundPool.put("_c1-9", h_SoundPool.load(this, R.raw._c1_9, 0));
        soundPool.put("_c1-10", h_SoundPool.load(this, R.raw._c1_10, 0));
        soundPool.put("_c1-11", h_SoundPool.load(this, R.raw._c1_11, 0));
        soundPool.put("_c1-12", h_SoundPool.load(this, R.raw._c1_12, 0));
        soundPool.put("_c-1", h_SoundPool.load(this, R.raw._c_1, 0));
        soundPool.put("_c-2", h_SoundPool.load(this, R.raw._c_2, 0));
        soundPool.put("_c-3", h_SoundPool.load(this, R.raw._c_3, 0));
        soundPool.put("_c-4", h_SoundPool.load(this, R.raw._c_4, 0));
        soundPool.put("_c-5", h_SoundPool.load(this, R.raw._c_5, 0));
        soundPool.put("_c-6", h_SoundPool.load(this, R.raw._c_6, 0));
        soundPool.put("_c-7", h_SoundPool.load(this, R.raw._c_7, 0));
        soundPool.put("_c-8", h_SoundPool.load(this, R.raw._c_8, 0));
        soundPool.put("_c-9", h_SoundPool.load(this, R.raw._c_9, 0));
        soundPool.put("_c-10", h_SoundPool.load(this, R.raw._c_10, 0));
        soundPool.put("_c-11", h_SoundPool.load(this, R.raw._c_11, 0));
        soundPool.put("_c-12", h_SoundPool.load(this, R.raw._c_12, 0));

        soundPool.put("c-1", h_SoundPool.load(this, R.raw.c_1, 0));
        soundPool.put("c-2", h_SoundPool.load(this, R.raw.c_2, 0));
        soundPool.put("c-3", h_SoundPool.load(this, R.raw.c_3, 0));
        soundPool.put("c-4", h_SoundPool.load(this, R.raw.c_4, 0));
        soundPool.put("c-5", h_SoundPool.load(this, R.raw.c_5, 0));
        soundPool.put("c-6", h_SoundPool.load(this, R.raw.c_6, 0));
        soundPool.put("c-7", h_SoundPool.load(this, R.raw.c_7, 0));
        soundPool.put("c-8", h_SoundPool.load(this, R.raw.c_8, 0));
        soundPool.put("c-9", h_SoundPool.load(this, R.raw.c_9, 0));
        soundPool.put("c-10", h_SoundPool.load(this, R.raw.c_10, 0));
        soundPool.put("c-11", h_SoundPool.load(this, R.raw.c_11, 0));
        soundPool.put("c-12", h_SoundPool.load(this, R.raw.c_12, 0));
        soundPool.put("c1-1", h_SoundPool.load(this, R.raw.c1_1, 0));
        soundPool.put("c1-2", h_SoundPool.load(this, R.raw.c1_2, 0));
        soundPool.put("c1-3", h_SoundPool.load(this, R.raw.c1_3, 0));
        soundPool.put("c1-4", h_SoundPool.load(this, R.raw.c1_4, 0));
        soundPool.put("c1-5", h_SoundPool.load(this, R.raw.c1_5, 0));
        soundPool.put("c1-6", h_SoundPool.load(this, R.raw.c1_6, 0));
        soundPool.put("c1-7", h_SoundPool.load(this, R.raw.c1_7, 0));
        soundPool.put("c1-8", h_SoundPool.load(this, R.raw.c1_8, 0));
        soundPool.put("c1-9", h_SoundPool.load(this, R.raw.c1_9, 0));
        soundPool.put("c1-10", h_SoundPool.load(this, R.raw.c1_10, 0));
        soundPool.put("c1-11", h_SoundPool.load(this, R.raw.c1_11, 0));
        soundPool.put("c1-12", h_SoundPool.load(this, R.raw.c1_12, 0));
        soundPool.put("c2-1", h_SoundPool.load(this, R.raw.c2_1, 0));
        soundPool.put("c2-2", h_SoundPool.load(this, R.raw.c2_2, 0));
        soundPool.put("c2-3", h_SoundPool.load(this, R.raw.c2_3, 0));
        soundPool.put("c2-4", h_SoundPool.load(this, R.raw.c2_4, 0));
        soundPool.put("c2-5", h_SoundPool.load(this, R.raw.c2_5, 0));
        soundPool.put("c2-6", h_SoundPool.load(this, R.raw.c2_6, 0));
        soundPool.put("c2-7", h_SoundPool.load(this, R.raw.c2_7, 0));
        soundPool.put("c2-8", h_SoundPool.load(this, R.raw.c2_8, 0));
        soundPool.put("c2-9", h_SoundPool.load(this, R.raw.c2_9, 0));
        soundPool.put("c2-10", h_SoundPool.load(this, R.raw.c2_10, 0));
        soundPool.put("c2-11", h_SoundPool.load(this, R.raw.c2_11, 0));
        soundPool.put("c2-12", h_SoundPool.load(this, R.raw.c2_12, 0));
        soundPool.put("c3-1", h_SoundPool.load(this, R.raw.c3_1, 0));
        soundPool.put("c3-2", h_SoundPool.load(this, R.raw.c3_2, 0));
        soundPool.put("c3-3", h_SoundPool.load(this, R.raw.c3_3, 0));
        soundPool.put("c3-4", h_SoundPool.load(this, R.raw.c3_4, 0));
        soundPool.put("c3-5", h_SoundPool.load(this, R.raw.c3_5, 0));
        soundPool.put("c3-6", h_SoundPool.load(this, R.raw.c3_6, 0));
        soundPool.put("c3-7", h_SoundPool.load(this, R.raw.c3_7, 0));
        soundPool.put("c3-8", h_SoundPool.load(this, R.raw.c3_8, 0));
        soundPool.put("c3-9", h_SoundPool.load(this, R.raw.c3_9, 0));
        soundPool.put("c3-10", h_SoundPool.load(this, R.raw.c3_10, 0));
        soundPool.put("c3-11", h_SoundPool.load(this, R.raw.c3_11, 0));
        soundPool.put("c3-12", h_SoundPool.load(this, R.raw.c3_12, 0));
        soundPool.put("c4-1", h_SoundPool.load(this, R.raw.c4_1, 0));
        soundPool.put("c4-2", h_SoundPool.load(this, R.raw.c4_2, 0));
        soundPool.put("c4-3", h_SoundPool.load(this, R.raw.c4_3, 0));
        soundPool.put("c4-4", h_SoundPool.load(this, R.raw.c4_4, 0));
        soundPool.put("c4-5", h_SoundPool.load(this, R.raw.c4_5, 0));
        soundPool.put("c4-6", h_SoundPool.load(this, R.raw.c4_6, 0));
        soundPool.put("c4-7", h_SoundPool.load(this, R.raw.c4_7, 0));
        soundPool.put("c4-8", h_SoundPool.load(this, R.raw.c4_8, 0));
        soundPool.put("c4-9", h_SoundPool.load(this, R.raw.c4_9, 0));
        soundPool.put("c4-10", h_SoundPool.load(this, R.raw.c4_10, 0));
        soundPool.put("c4-11", h_SoundPool.load(this, R.raw.c4_11, 0));
        soundPool.put("c4-12", h_SoundPool.load(this, R.raw.c4_12, 0));
        soundPool.put("c5-1", h_SoundPool.load(this, R.raw.c5_1, 0));

        // Short named clips that play looks up in the same way as the numbered ones above.
        soundPool.put("right", h_SoundPool.load(this, R.raw.right2, 0));
        soundPool.put("wrong", h_SoundPool.load(this, R.raw.wrong, 0));
        soundPool.put("cd", h_SoundPool.load(this, R.raw.cd, 0));
    }
}

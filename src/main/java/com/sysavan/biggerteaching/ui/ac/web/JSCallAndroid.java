/*
 * Bridges script in a WebView page to native code: each JavascriptInterface method hands its call
 * and arguments, unchanged, to the JsCallInterface given at construction, so all behaviour lives
 * in that callback. Page-facing names often differ from the callback names, for example
 * horizontalScreen reaches changeLan and clickBack reaches jsCallBack. The three callAndroid
 * overloads pick jsCall, share or jsShareData by their number of arguments.
 */
package com.sysavan.biggerteaching.ui.ac.web;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class JSCallAndroid {
    
    JsCallInterface jsc;
    /**
     * Stored, but no method here reads it.
     */
    Context context;
    
    /**
     * jsc must not be null, or every bridge call throws NullPointerException.
     */
    public JSCallAndroid(JsCallInterface jsc, Context context) {
        this.jsc = jsc;
        this.context = context;
    }
    
    /**
     * WebView runs these methods on its own thread, not the main thread, so callback work that
     * touches views must be posted to the UI thread.
     */
    @JavascriptInterface
    public void callAndroid() {
        
        
        jsc.jsCall();
        
        
    }
    
    @JavascriptInterface
    public void callAndroid(String message) {
        
        
        jsc.share(message);
        
        
    }
    
    @JavascriptInterface
    public void callAndroid(String message,String message2) {
        
        
        jsc.jsShareData(message,message2);
        
        
    }
    
    @JavascriptInterface
    public void goBack() {
        
        
        jsc.goBack();
        
        
    }
    
    @JavascriptInterface
    public void clickBack() {
        
        
        jsc.jsCallBack();
        
        
    }
    
    @JavascriptInterface
    public void errorNotLogin() {
        
        
        jsc.jsCallLoginError();
        
        
    }
    
    @JavascriptInterface
    public void changeScreen() {
        
        
        jsc.changeScreen();
        
        
    }
    
    @JavascriptInterface
    public void makeACall(String phone) {
        
        
        jsc.makeACall(phone);
        
        
    }
    
    @JavascriptInterface
    public void horizontalScreen(String data) {
        
        
        jsc.changeLan(data);
        
        
    }
    
    @JavascriptInterface
    public void play(String uri) {
        
        
        jsc.play(uri);
        
        
    }
    
    /**
     * Six methods must be implemented. The last four default to doing nothing, so page calls to
     * changeScreen, makeACall, horizontalScreen or play are silently ignored unless they are
     * overridden.
     */
    public interface JsCallInterface {
        
        void jsCall();
        
        void share(String url);
        
        void goBack();
        
        void jsCallBack();
        
        void jsCallLoginError();
        
        void jsShareData(String text,String url);
        
        default void changeScreen(){}
        
        default void makeACall(String phone){}
        
        default void changeLan(String lan){}
        
        default void play(String url){}
    }
}

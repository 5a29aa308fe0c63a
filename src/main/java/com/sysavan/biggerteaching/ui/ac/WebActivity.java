/*
 * Shows a web page under a title bar: the URL and title come from the urlH5 and H5Title intent
 * extras, the back button acts like system back, and the WebView loads the URL with JavaScript
 * enabled and overview-mode scaling.
 */
package com.sysavan.biggerteaching.ui.ac;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sysavan.biggerteaching.R;

public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requests dark status-bar icons, set before super.onCreate builds the window content.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_layout);
        Intent intent = getIntent();
        String urlH5 = intent.getStringExtra("urlH5");
        String H5Title = intent.getStringExtra("H5Title");
        TextView mine_backName = findViewById(R.id.mine_backName);
        mine_backName.setText(H5Title);
        ImageButton heard_back = findViewById(R.id.header_back);
        heard_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        WebView wv = findViewById(R.id.webview);
        wv.loadUrl(urlH5);
        // Setting any WebViewClient keeps link navigation inside this WebView instead of handing
        // it to an external browser; the onPageFinished override adds nothing beyond the default.
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        // These settings are applied after loadUrl has already started the load.
        wv.getSettings().setJavaScriptEnabled(true);
        //将图片调整到适合webview的大小
        wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        //以概览模式加载页面，缩放至适合屏幕宽度
        wv.getSettings().setLoadWithOverviewMode(true);
    }
}

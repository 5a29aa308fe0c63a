// Stand-in for Tencent X5's WebResourceRequest (the X5 SDK is not served here).
package com.tencent.smtt.export.external.interfaces;

import android.net.Uri;

/** A request the page makes. */
public interface WebResourceRequest {
    Uri getUrl();
}

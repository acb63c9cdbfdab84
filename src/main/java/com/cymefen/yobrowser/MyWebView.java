/*
 * A WebView that answers every text-editor check with true, logging each call, so input methods
 * can attach to it.
 */
package com.cymefen.yobrowser;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

public class MyWebView extends WebView {

    public MyWebView(Context context) {
        super(context);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        Log.d("WEBVIEW", "onCheckIsTextEditor");

        return true;
    }

}

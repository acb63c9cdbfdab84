/*
 * Shows a bare WebView holding an inline page with one bordered 540x960 px box labelled with its
 * size, under fixed scale and viewport settings.
 */
package com.cymefen.yobrowser;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class TestWebView extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView wv = new WebView(this);
        // An initial scale of 100 means 100 percent; with wide viewport off the layout width is
        // the view's own width, and overview mode zooms out to fit the content.
        wv.setInitialScale(100);
        wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        wv.getSettings().setUseWideViewPort(false);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.loadData(
                        "<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "<head>\n" +
                        "<meta charset=\"utf-8\">\n" +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                        "</head><body>" +
                        "<div style=\"border:1px solid #000; width:540px; height:960px;\">540x960px</div>"+
                        "</body></html>"
                ,"text/html","utf-8");
        setContentView(wv);
    }
}

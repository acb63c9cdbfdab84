/*
 * Starts YoBrowser from the package's launch intent under Robolectric, as a manual run rather than
 * a check, and prints what it shows. A second display is added first, so the browser can find a
 * back screen. A non-empty system property "url" becomes the intent's data. The output gives the
 * title, the address field, the WebView's display id, and either the URL it loaded or the start of
 * the page it loaded as data.
 */
package com.cymefen.yobrowser;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** Starts YoBrowser as the phone would, with the back screen as display 1, and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class RunYoBrowser {
    @Test
    public void run() {
        // The added display gets id 1, which is the display the browser is expected to use.
        ShadowDisplayManager.addDisplay("w540dp-h960dp");
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.cymefen.yobrowser");
        String url = System.getProperty("url");
        // With no property, or an empty one, the intent has no data, so the browser opens as a
        // normal launch would.
        if (url != null && !url.isEmpty()) intent.setData(Uri.parse(url));
        YoBrowser browser = Robolectric.buildActivity(YoBrowser.class, intent).setup().get();
        // The WebView is the first child of the Holder frame rather than a view with its own id.
        WebView webview = (WebView) ((ViewGroup) browser.findViewById(R.id.Holder)).getChildAt(0);
        ShadowWebView shadow = shadowOf(webview);
        System.out.println("Title: " + ((TextView) browser.findViewById(R.id.Title)).getText());
        System.out.println("URL field: " + ((TextView) browser.findViewById(R.id.editText)).getText());
        System.out.println("WebView on display " + webview.getContext().getDisplay().getDisplayId());
        // When no URL was loaded, the page was passed as base64 data; it is decoded and cut at the
        // first "<style>" so only the markup before the styles is printed.
        if (shadow.getLastLoadedUrl() != null) System.out.println("Loading URL: " + shadow.getLastLoadedUrl());
        else System.out.println("Loading page: " + new String(Base64.decode(shadow.getLastLoadData().data, Base64.DEFAULT)).split("<style>")[0]);
    }
}

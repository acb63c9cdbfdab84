/*
 * Starts TestWebView and checks that it has an action bar and that the page it loads as data holds
 * the 540x960px box.
 */
package com.cymefen.yobrowser;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TestWebViewTest {
    @Test
    public void showsTheBoxPageUnderAnActionBar() {
        TestWebView activity = Robolectric.buildActivity(TestWebView.class).setup().get();
        assertNotNull(activity.getActionBar());
        WebView wv = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String page = shadowOf(wv).getLastLoadData().data;
        // The page is matched as plain text, so it must not be passed base64-encoded.
        assertTrue(page.contains("width:540px; height:960px;\">540x960px</div>"));
    }
}

/*
 * Drives YoBrowser through Robolectric and checks each control, callback and bridge method against
 * what the WebView shadow recorded, what the views show and what the default shared preferences
 * hold. Each test calls start, which builds the activity, keeps its controller and finds the
 * WebView inside the Holder frame; the other helpers read views by id and the engine's records.
 * After each test every live activity is destroyed and YoBrowser's static webview is cleared, so
 * the next start builds a new one.
 */
package com.cymefen.yobrowser;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Config shadow replaces the stock WebView shadow for every WebView created in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = YoBrowserTest.RecordingWebView.class)
public class YoBrowserTest {
    /** Plays the engine's part for the calls that Robolectric's WebView doesn't record. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Calls are kept in order, so tests can compare the whole list.
         */
        final List<String> calls = new ArrayList<>();
        @Implementation protected boolean zoomIn() { calls.add("zoomIn"); return true; }
        @Implementation protected boolean zoomOut() { calls.add("zoomOut"); return true; }
        /**
         * The factor is recorded through string concatenation, so 0.1f appears as "0.1".
         */
        @Implementation protected void zoomBy(float factor) { calls.add("zoomBy " + factor); }
        @Implementation protected boolean pageDown(boolean bottom) { calls.add("pageDown"); return true; }
        @Implementation protected boolean pageUp(boolean top) { calls.add("pageUp"); return true; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Every started activity is kept, including the later ones in restart tests, so that
     * closeBrowser can destroy each of them.
     */
    private final List<ActivityController<YoBrowser>> controllers = new ArrayList<>();
    private YoBrowser browser;
    private WebView webview;

    @Before
    public void addBackScreen() {
        // The added display gets id 1, which the browser uses as its back screen.
        ShadowDisplayManager.addDisplay("w540dp-h960dp");
    }

    @After
    public void closeBrowser() throws Exception {
        // Skips activities that are already destroyed, because calling destroy again on a
        // controller would run the lifecycle a second time.
        for (ActivityController<YoBrowser> c : controllers) if (!c.get().isDestroyed()) c.destroy();
        // YoBrowser holds its WebView in a static field, so it is cleared here; otherwise the next
        // start in this or a later test could pick up the old view.
        Field f = YoBrowser.class.getDeclaredField("webview");
        f.setAccessible(true);
        f.set(null, null);
    }

    private void start(Intent intent) {
        // setup runs create, start and resume, so the views and the WebView exist when this
        // returns.
        ActivityController<YoBrowser> c = Robolectric.buildActivity(YoBrowser.class, intent).setup();
        controllers.add(c);
        browser = c.get();
        webview = (WebView) ((ViewGroup) browser.findViewById(R.id.Holder)).getChildAt(0);
    }

    private void start() {
        // Uses the same launch intent the home screen would, with no data.
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private View view(int id) {
        return browser.findViewById(id);
    }

    private void click(int id) {
        assertTrue(view(id).performClick());
    }

    private RecordingWebView engine() {
        // Robolectric hands back the installed RecordingWebView shadow, which also has the stock
        // recording methods.
        return Shadow.extract(webview);
    }

    private String loadedPage() {
        // The browser passes its own pages as base64 data, so they are decoded before tests search
        // them.
        return new String(Base64.decode(engine().getLastLoadData().data, Base64.DEFAULT));
    }

    private int mark() {
        // Returns the drawable resource id the Bookmark image was made from, which tells which
        // mark is shown.
        return shadowOf(((ImageView) view(R.id.Bookmark)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String loaded() {
        return engine().getLastLoadedUrl();
    }

    /**
     * Types into the address field and then fires the keyboard's Go action, as a user pressing Go
     * would.
     */
    private void go(String address) {
        ((TextView) view(R.id.editText)).setText(address);
        ((TextView) view(R.id.editText)).onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    @Test
    public void startsOnBackScreenWithBookmarksPage() {
        start();
        assertEquals(1, webview.getContext().getDisplay().getDisplayId());
        // With no saved page the browser shows its own bookmarks page as data, so no URL is
        // loaded.
        assertTrue(loadedPage().startsWith("<html><head><title>YoBrowser</title>"));
        assertNull(loaded());
    }

    @Test
    public void laterStartLoadsLastPageButNotADataPage() throws Exception {
        // The "href" preference holds the last page; an http page is reopened on the next start.
        prefs.edit().putString("href", "http://example.com/last").commit();
        start();
        assertEquals("http://example.com/last", loaded());
        closeBrowser();
        // A data: address is not reopened, and the bookmarks page, recognisable by its
        // RemoveBookmark call, is shown in its place.
        prefs.edit().putString("href", "data:text/html;base64,AAAA").commit();
        start();
        assertNull(loaded());
        assertTrue(loadedPage().contains("injectedObject.RemoveBookmark"));
    }

    @Test
    public void goesToAnAddressFromTheBar() {
        start();
        // The URL is loaded straight into the WebView so the address bar has a current page to
        // show.
        webview.loadUrl("http://example.net/page");
        click(R.id.Menu);
        assertEquals(View.VISIBLE, view(R.id.Bar).getVisibility());
        assertEquals("http://example.net/page", text(R.id.editText));
        go("example.com");
        assertEquals("http://example.com", loaded());
        assertEquals(View.GONE, view(R.id.Bar).getVisibility());
    }

    @Test
    public void addressRules() {
        start();
        go("http://a.b/c");
        assertEquals("http://a.b/c", loaded());
        // A single word with no dot is turned into a Google search.
        go("news");
        assertEquals("https://www.google.com/search?q=news", loaded());
    }

    @Test
    public void followsPageLoading() {
        start();
        WebViewClient client = engine().getWebViewClient();
        webview.loadUrl("http://example.com/");
        // Page start is called by hand because the shadow does not run the client; it should show
        // 0%, hide Refresh2, fill the address field, save the address as "href" and show the
        // remove_mark drawable.
        client.onPageStarted(webview, "http://example.com/", null);
        assertEquals("0%", text(R.id.Done));
        assertEquals(View.GONE, view(R.id.Refresh2).getVisibility());
        assertEquals("http://example.com/", text(R.id.editText));
        assertEquals("http://example.com/", prefs.getString("href", ""));
        assertEquals(R.drawable.remove_mark, mark());

        engine().getWebChromeClient().onProgressChanged(webview, 20);
        // At 20 the shown progress stays 0%; at 60, with a favicon set, it shows 60% along with
        // the title and the icon.
        assertEquals("0%", text(R.id.Done));
        engine().setFavicon(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        engine().getWebChromeClient().onProgressChanged(webview, 60);
        assertEquals("60%", text(R.id.Done));
        assertEquals(webview.getTitle(), text(R.id.Title));
        assertEquals(View.VISIBLE, view(R.id.icon).getVisibility());

        client.onPageFinished(webview, "http://example.com/");
        // Finishing swaps the progress text for Refresh2 and runs a script that walks the page
        // with createTreeWalker.
        assertEquals(View.VISIBLE, view(R.id.Refresh2).getVisibility());
        assertEquals(View.GONE, view(R.id.Done).getVisibility());
        assertTrue(engine().getLastEvaluatedJavascript().contains("createTreeWalker"));
    }

    @Test
    public void onlyHttpLinksAreFollowed() {
        start();
        WebViewClient client = engine().getWebViewClient();
        // false leaves the load to the WebView; the scheme check ignores case, so "HTTPS" is
        // followed too, while mailto: is taken by the browser.
        assertFalse(client.shouldOverrideUrlLoading(webview, "http://a.b/"));
        assertFalse(client.shouldOverrideUrlLoading(webview, "HTTPS://a.b/"));
        assertTrue(client.shouldOverrideUrlLoading(webview, "mailto:a@b.c"));
    }

    @Test
    public void backForwardReloadAndHome() {
        start();
        // Two history entries give Back somewhere to go.
        engine().pushEntryToHistory("http://a.org/");
        engine().pushEntryToHistory("http://b.org/");
        click(R.id.Back);
        assertEquals(1, engine().getGoBackInvocations());
        click(R.id.Forward);
        assertEquals(1, engine().getGoForwardInvocations());
        click(R.id.Refresh);
        click(R.id.Refresh2);
        // Refresh and Refresh2 both reload, so two reloads are expected; Home then finishes the
        // activity.
        assertEquals(2, engine().getReloadInvocations());
        click(R.id.Home);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void textSizeIsKeptAcrossRestarts() throws Exception {
        start();
        click(R.id.IncText);
        // A single IncText click raises the text zoom to 130.
        assertEquals(130, webview.getSettings().getTextZoom());
        closeBrowser();
        // The zoom survives the activity being destroyed and built again, so it has to be stored
        // outside the activity.
        start();
        assertEquals(130, webview.getSettings().getTextZoom());
    }

    @Test
    public void textSizeStaysBetween100And200() {
        start();
        // Ten clicks would pass 200 and twelve would go below 100, so the zoom stops at those
        // limits.
        for (int i = 0; i < 10; i++) click(R.id.IncText);
        assertEquals(200, webview.getSettings().getTextZoom());
        for (int i = 0; i < 12; i++) click(R.id.DecText);
        assertEquals(100, webview.getSettings().getTextZoom());
    }

    @Test
    public void zoomIsHandedToTheWebView() {
        start();
        click(R.id.ZoomIn);
        click(R.id.ZoomOut);
        click(R.id.ZoomOff);
        // ZoomOff shrinks the page by a factor of 0.1 through zoomBy rather than resetting the
        // zoom.
        assertEquals(Arrays.asList("zoomIn", "zoomOut", "zoomBy 0.1"), engine().calls);
    }

    @Test
    public void bookmarkTogglesThePageAndItsMark() {
        start();
        webview.loadUrl("http://example.com/a");
        click(R.id.Bookmark);
        // A bookmark is stored in the "Bookmarks" set as "url::title"; here the title recorded for
        // the page equals its URL. Bookmarking switches the mark to add_mark.
        assertEquals(Collections.singleton("http://example.com/a::http://example.com/a"), prefs.getStringSet("Bookmarks", null));
        assertEquals(R.drawable.add_mark, mark());
        // Settings opens the bookmarks page, which lists the new bookmark, and hides the bar.
        click(R.id.Settings);
        assertTrue(loadedPage().contains("<li><a href='http://example.com/a'>http://example.com/a"));
        assertEquals(View.GONE, view(R.id.Bar).getVisibility());
        webview.loadUrl("http://example.com/a");
        // A second click on the same page removes the bookmark and switches the mark back.
        click(R.id.Bookmark);
        assertTrue(prefs.getStringSet("Bookmarks", null).isEmpty());
        assertEquals(R.drawable.remove_mark, mark());
        webview.loadUrl("data:text/html,x");
        // A data: page is never bookmarked.
        click(R.id.Bookmark);
        assertTrue(prefs.getStringSet("Bookmarks", null).isEmpty());
    }

    /**
     * Calls a public method of the object the browser exposes to pages as "injectedObject"; a null
     * arg picks the method that takes no argument.
     */
    private Object call(String method, String arg) throws Exception {
        Object js = engine().getJavascriptInterface("injectedObject");
        Method m = arg == null ? js.getClass().getMethod(method) : js.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        return arg == null ? m.invoke(js) : m.invoke(js, arg);
    }

    @Test
    public void bookmarksPageEscapesCutsAndRemoves() throws Exception {
        // The title is 118 characters long: 18 of markup followed by 100 x's.
        String title = "<b>Tom & Jerry</b>" + "x".repeat(100);
        Set<String> marks = new LinkedHashSet<>(Arrays.asList("http://x.org/?a=1&b=2::" + title, "http://y.org/::Y", "http://z.org/::"));
        prefs.edit().putStringSet("Bookmarks", marks).commit();
        start();
        String page = loadedPage();
        // The page keeps only the first 80 characters of the title, here the 18 of markup and 62
        // x's, then escapes both the cut title and the link, so "&" becomes "&amp;" and "<"
        // becomes "&lt;".
        assertTrue(page.contains("href='http://x.org/?a=1&amp;b=2'>&lt;b&gt;Tom &amp; Jerry&lt;/b&gt;" + "x".repeat(62) + " &nbsp;"));
        assertTrue(page.contains("data-url='http://y.org/'"));
        // An empty title gives a link with no text.
        assertTrue(page.contains("<a href='http://z.org/'> &nbsp;"));

        // RemoveBookmark takes the URL alone, drops its entry from the set and reloads the
        // bookmarks page without it.
        call("RemoveBookmark", "http://y.org/");
        assertEquals(new LinkedHashSet<>(Arrays.asList("http://x.org/?a=1&b=2::" + title, "http://z.org/::")), prefs.getStringSet("Bookmarks", null));
        assertFalse(loadedPage().contains("http://y.org/"));
    }

    /**
     * A page opened from the bookmarks page, whether by a link, the address bar or Back, must not
     * get the injectedObject bridge.
     */
    @Test
    public void pagesLeftForFromTheBookmarksPageGetNoBridge() {
        start();
        engine().getWebViewClient().shouldOverrideUrlLoading(webview, "http://x.org/");
        assertNull(engine().getJavascriptInterface("injectedObject"));
        click(R.id.Settings);
        go("example.com");
        assertNull(engine().getJavascriptInterface("injectedObject"));
        click(R.id.Settings);
        click(R.id.Back);
        assertNull(engine().getJavascriptInterface("injectedObject"));
    }

    @Test
    public void setStartTogglesTheStartPage() throws Exception {
        start();
        // setStart toggles: setting the current start page again clears it, and getStart then
        // returns "".
        call("setStart", "http://s.org/");
        assertEquals("http://s.org/", call("getStart", null));
        call("setStart", "http://s.org/");
        assertEquals("", call("getStart", null));
    }

    @Test
    public void rotateTurnsThePage() {
        start();
        // Each Rotate click turns the WebView by 90 degrees, and a second click brings it back to
        // 0.
        click(R.id.Rotate);
        assertEquals(90f, webview.getRotation(), 0f);
        click(R.id.Rotate);
        // Rotation is the field RotFrameLayout keeps for its angle, and it is reset to 0 here.
        assertEquals(0f, ((RotFrameLayout) view(R.id.Holder)).Rotation, 0f);
        assertEquals(0f, webview.getRotation(), 0f);
    }

    /**
     * Lays out a RotFrameLayout of 1080x1920 holding a single child at the given angle, with no
     * activity needed.
     */
    private View layOut(float rotation) {
        RotFrameLayout frame = new RotFrameLayout(app);
        View child = new View(app);
        frame.addView(child);
        frame.Rotate(rotation);
        frame.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 1080, 1920);
        return child;
    }

    private String bounds(View child) {
        return child.getLeft() + "," + child.getTop() + "," + child.getRight() + "," + child.getBottom();
    }

    @Test
    public void rotatedPageSwapsWidthAndHeightOnlyAt90And270() {
        // At 90 or 270 degrees the child is 1920 wide and 1080 high and centred in the frame: left
        // is (1080 - 1920) / 2 = -420, top is (1920 - 1080) / 2 = 420, right is -420 + 1920 = 1500
        // and bottom is 420 + 1080 = 1500.
        assertEquals("-420,420,1500,1500", bounds(layOut(90)));
        assertEquals("-420,420,1500,1500", bounds(layOut(270)));
        // At 0 and 180 degrees the child simply fills the frame.
        assertEquals("0,0,1080,1920", bounds(layOut(0)));
        assertEquals("0,0,1080,1920", bounds(layOut(180)));
    }

    @Test
    public void volumeKeysPageAndOtherKeysGoOn() {
        start();
        // Volume down pages down and volume up pages up, and both keys are reported as handled;
        // any other key is passed on with false and reaches the engine not at all.
        assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(browser.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(Arrays.asList("pageDown", "pageUp"), engine().calls);
    }

    @Test
    public void titleAndIconOpenThePageInChrome() {
        start();
        webview.loadUrl("http://example.com/c");
        // Both the title and the icon hand the current URL to Chrome with a VIEW intent and hide
        // RotateFS.
        for (int id : new int[] {R.id.Title, R.id.icon}) {
            click(id);
            Intent chrome = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, chrome.getAction());
            assertEquals("com.android.chrome", chrome.getPackage());
            assertEquals(Uri.parse("http://example.com/c"), chrome.getData());
            assertEquals(View.GONE, view(R.id.RotateFS).getVisibility());
        }
    }

    /**
     * Sends text the way another app's share would; ShareActivity must finish at once. With no
     * text it starts no service and null is returned. Otherwise the YoBSBrowser service is run,
     * and the activity it starts is returned.
     */
    private Intent share(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        if (text != null) send.putExtra(Intent.EXTRA_TEXT, text);
        assertTrue(Robolectric.buildActivity(ShareActivity.class, send).create().get().isFinishing());
        Intent service = shadowOf(app).getNextStartedService();
        if (service == null) return null;
        // startCommand runs onStartCommand, which starts the browser with the shared link as the
        // intent's data.
        Robolectric.buildService(YoBSBrowser.class, service).create().startCommand(0, 1);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void sharedLinkOpensInTheBrowserClosedOrOpen() throws Exception {
        start(share("http://example.org/a"));
        assertEquals("http://example.org/a", loaded());
        // Starting with a shared link shows the "Turn the phone" toast and vibrates, both from
        // RotationAlgorithm.issueStandardToastAndVibration.
        assertEquals("Turn the phone", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

        // Starting the browser also started KeepService, so the started services are cleared;
        // share then finds the service the share itself started.
        shadowOf(app).clearStartedServices();
        // A second share reaches the running activity through newIntent, which its singleTask
        // launch mode gives it.
        controllers.get(0).newIntent(share("http://example.org/b"));
        assertEquals("http://example.org/b", loaded());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(browser.getComponentName(), 0).launchMode);
    }

    @Test
    public void shareWithoutTextJustCloses() {
        // Only the finishing of ShareActivity and the lack of a result are checked.
        assertNull(share(null));
    }

    @Test
    public void urlFieldIsAMyTextViewAndDraws() {
        start();
        webview.loadUrl("http://example.com/");
        click(R.id.Menu);
        // Idling the main looper lets the now-visible bar be laid out; Bitmap.createBitmap rejects
        // a width or height of 0.
        shadowOf(Looper.getMainLooper()).idle();
        MyTextView field = (MyTextView) view(R.id.editText);
        field.setSelection(0, 4);
        Bitmap bitmap = Bitmap.createBitmap(field.getWidth(), field.getHeight(), Bitmap.Config.ARGB_8888);
        // The test passes as long as the field can draw with a selection, without throwing.
        field.draw(new Canvas(bitmap));
    }

    @Test
    public void keepServiceStartsSticky() {
        start();
        // Starting the browser starts KeepService, and it is the first service recorded.
        Intent keep = shadowOf(app).getNextStartedService();
        assertEquals(YoBrowser.KeepService.class.getName(), keep.getComponent().getClassName());
        Service service = Robolectric.buildService(YoBrowser.KeepService.class, keep).create().get();
        // START_STICKY asks the system to start the service again if it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(keep, 0, 1));
    }
}

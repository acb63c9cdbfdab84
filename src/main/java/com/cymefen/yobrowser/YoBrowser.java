/*
 * Runs a browser activity whose WebView is built once, on a context for display 1, and kept in a
 * static field so it outlives each activity instance. Each onCreate re-attaches it to the layout,
 * and onDestroy detaches it. Page callbacks reach the current activity through the static Self
 * reference to update the address, title, favicon and progress views, save the last started URL
 * under "href", and inject a script that darkens text colours. Bookmarks are stored as
 * "url::title[::icon]" strings in a default-preferences string set. They are shown on a generated
 * HTML page that calls back through a JavaScript bridge named "injectedObject". The bridge is
 * added only when that page is built, and it is removed again before typed, intent-supplied,
 * back/forward and http(s) link navigations.
 */
package com.cymefen.yobrowser;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

public class YoBrowser extends Activity {
    /**
     * Static so the same WebView, with its history and current page, is reused when the activity
     * is recreated; onCreate builds it only while this is null.
     */
    private static WebView webview = null;
    /**
     * Latest live activity instance; the WebView callbacks are created once and outlive the
     * activity that registered them, so they use this to reach the current layout. It is cleared
     * in onDestroy, so callbacks check it for null first.
     */
    private static YoBrowser Self = null;

    /**
     * Reset in onPageStarted and set by the first .jpg/.png/.gif resource of a page, so the early
     * colour pass runs at most once per page load.
     */
    static boolean bDOMReady = false;
    static Handler UpdateHandler = new Handler();
    private String TAG = "YoBrowser";
    ImageView waitView = null;

    /**
     * Started from onCreate; returning START_STICKY asks the system to recreate it after it is
     * killed, and onBind returning null means it cannot be bound.
     */
    public static class KeepService extends Service {
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.d("KeepService", "Start");
            super.onStartCommand(intent,flags,startId);
            return START_STICKY;
        }

        public IBinder onBind(Intent intent) {
            return null;
        }

        public void onDestroy() {
            super.onDestroy();
            Log.d("KeepService", "Stop");
        }
    }

    /**
     * Loads the intent's data URI, if any, into the shared WebView; called with the launching
     * intent at the end of onCreate and with each later intent from onNewIntent. The bridge is
     * removed first because the new URL replaces whatever page had it.
     */
    public void onStartCommand (Intent intent) {
        Log.d(TAG, "onStartCommand");
        if (intent.getData()!=null) if (webview!=null) { webview.removeJavascriptInterface("injectedObject"); webview.loadUrl(intent.getData().toString()); }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onStartCommand(intent);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Runs on every onCreate; calling startService for a service that is already running only
        // delivers another start command to it.
        Intent keepit = new Intent(getApplicationContext(), KeepService.class);
        startService(keepit);


        // Assigned before the WebView is built so the callbacks registered below can find this
        // activity.
        Self = this;
        setContentView(R.layout.browser);

        // Only the first activity in the process builds and configures the WebView; later
        // instances skip straight to re-adding the existing one to Holder.
        if(webview == null) {

            // The WebView gets a context created for the display with id 1, so it takes that
            // display's metrics rather than the activity's own display.
            Display EPD = ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).getDisplay(1);
            webview = new MyWebView(getApplicationContext().createDisplayContext(EPD));
            webview.setFocusable(true);
            webview.setFocusableInTouchMode(true);
            // Initial scale of 150 percent; it is lowered just below when a newer system WebView
            // is installed.
            webview.setInitialScale(150);

            try {
                // Parses the major version from the system WebView package's version name: e.g.
                // "55.0.2883.91" split on non-digits gives "55", which is at least 55, so the
                // scale becomes 75. A missing package or a non-numeric first part throws, and the
                // scale stays at 150 with only a log line.
                PackageInfo pI=getPackageManager().getPackageInfo("com.google.android.webview", 0);
                int Major = new Integer (pI.versionName.split("\\D")[0]);
                Log.d("WebView", "Found " +Major + " com.google.android.webview version");
                if (Major>=55)
                    webview.setInitialScale(75);
            } catch (Exception e) {
                Log.i("WebView", "Not found version info");
            }

            webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webview.getSettings().setJavaScriptEnabled(true);
            // The TextZoom value saved in onDestroy is restored here; the default of 120 applies
            // on the first run.
            webview.getSettings().setTextZoom( PreferenceManager.getDefaultSharedPreferences(this).getInt("TextZoom", 120)); // Support proportional fonts, get from prefs
            webview.getSettings().setMinimumFontSize(10); // support proportional fonts
            webview.getSettings().setMinimumLogicalFontSize(10); // support proportional fonts

            webview.getSettings().setAppCacheEnabled(true);
            // Creates the cache directory before its path is handed to the WebView; mkdirs does
            // nothing when it already exists.
            File f=new File("mnt/sdcard/Android/data/"+getPackageName()+"/http_cache");
            f.mkdirs();
            webview.getSettings().setAppCachePath(f.getPath());

            webview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    String sc = Uri.parse(url).getScheme().toLowerCase();
                    // Only http(s) links are loaded in the web view; other schemes are blocked
                    if (sc.equals("http") || sc.equals("https")) {
                        view.removeJavascriptInterface("injectedObject"); // web pages get no bookmarks bridge
                        return false;
                    }
                    // Returning true tells the WebView the URL was handled, so links with any
                    // other scheme simply do not load.
                    return true;
                }

                // Treats the first image resource of a page as a sign that the document body
                // exists, and runs the colour pass then instead of waiting for onPageFinished.
                public void onLoadResource (WebView view, String url) {
                    super.onLoadResource(view,url);
                    String u = url.toLowerCase();
                    if ( (u.endsWith(".jpg") || u.endsWith(".png") || u.endsWith(".gif"))  && !bDOMReady) {
                        bDOMReady = true;

                        // Walks every text node and recolours its parent by the sum of the
                        // computed RGB channels. Below 400 the text becomes black. Below 600 it
                        // becomes grey with each channel set to round(sum/3/1.5); e.g.
                        // rgb(150,150,150) sums to 450 and becomes rgb(100,100,100). At 600 and
                        // above the colour is left alone. The pass runs now and again on
                        // DOMContentLoaded.
                        view.evaluateJavascript("function fn(){walk=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT,null,false);while(n=walk.nextNode()) { var color = window.getComputedStyle(n.parentElement, null).getPropertyValue('color'); colors = color.replace('rgb(', '').replace(')', '').split(',');r = parseInt(colors[0]);g = parseInt(colors[1]);b = parseInt(colors[2]);if (r + g + b < 400){n.parentElement.style.color = '#000';}else if (r+g+b<600){var c= Math.round((r+g+b)/3/1.5);n.parentElement.style.color =  'rgb('+c+','+c+','+c+')';}}} document.addEventListener('DOMContentLoaded', fn, false); fn();", null);

                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Cleared so the next image resource of this page triggers the early colour
                    // pass.
                    bDOMReady = false;

                    if (Self != null) {
                        // Replaces the refresh button with the percentage label; onPageFinished
                        // swaps them back.
                        Self.findViewById(R.id.Refresh2).setVisibility(View.GONE);
                        Self.findViewById(R.id.Done).setVisibility(View.VISIBLE);
                        ((TextView)Self.findViewById(R.id.Done)).setText("0%");

                        // Storing base URL home
                        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                                // The started URL, including data: pages, is saved as "href"; a
                                // fresh onCreate reloads it unless it begins with "data:".
                                edit.putString("href", url);
                        edit.commit();

                        // A data: URL (the generated bookmarks page) leaves the address field
                        // empty. The bookmark icon is add_mark when the URL is already stored and
                        // remove_mark otherwise.
                        if (webview.getUrl()!=null) {
                            if (webview.getUrl().contains("data:")) ((EditText)Self.findViewById(R.id.editText)).setText("");
                            else    ((EditText)Self.findViewById(R.id.editText)).setText(webview.getUrl());
                            if (IsInBookmarks(webview.getUrl())) ((ImageView)Self.findViewById(R.id.Bookmark)).setImageResource(R.drawable.add_mark);
                            else  ((ImageView)Self.findViewById(R.id.Bookmark)).setImageResource(R.drawable.remove_mark);
                        }
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (Self != null) {
                        ((TextView)Self.findViewById(R.id.Title)).setText(webview.getTitle());
                        // The favicon view is shown only when the page has a favicon.
                        if (webview.getFavicon()!=null)  {((ImageView)Self.findViewById(R.id.icon)).setImageBitmap(webview.getFavicon()); Self.findViewById(R.id.icon).setVisibility(View.VISIBLE); }
                        else   Self.findViewById(R.id.icon).setVisibility(View.GONE);

                        Self.findViewById(R.id.Refresh2).setVisibility(View.VISIBLE);
                        Self.findViewById(R.id.Done).setVisibility(View.GONE);

                    }

                    UpdateHandler = null;

                    // Runs the same colour pass on the finished document, without the listener, so
                    // text present at the end is recoloured even when no image triggered the early
                    // pass.
                    webview.evaluateJavascript("function fn(){walk=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT,null,false);while(n=walk.nextNode()) { var color = window.getComputedStyle(n.parentElement, null).getPropertyValue('color'); colors = color.replace('rgb(', '').replace(')', '').split(',');r = parseInt(colors[0]);g = parseInt(colors[1]);b = parseInt(colors[2]);if (r + g + b < 400){n.parentElement.style.color = '#000';}else if (r+g+b<600){var c= Math.round((r+g+b)/3/1.5);n.parentElement.style.color =  'rgb('+c+','+c+','+c+')';}}} fn();", null);

                }
            });

            // Custom client to receive progress updates
            webview.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Ignores updates at 20 percent or below, and any update after the activity is
                    // gone or finishing; above that, title, favicon and percentage are refreshed
                    // on each change.
                    if (Self == null || Self.isFinishing() || newProgress <= 20) return;
                    ((TextView)Self.findViewById(R.id.Title)).setText(webview.getTitle());
                    if (webview.getFavicon()!=null) {((ImageView)Self.findViewById(R.id.icon)).setImageBitmap(webview.getFavicon()); Self.findViewById(R.id.icon).setVisibility(View.VISIBLE); }
                    else   Self.findViewById(R.id.icon).setVisibility(View.GONE);

                    ((TextView)Self.findViewById(R.id.Done)).setText(newProgress+"%");

                }
            });

            webview.setFocusable(true);
            webview.setFocusableInTouchMode(true);

            // Restores the last started URL when it is longer than 5 characters and does not start
            // with "data:" (case-insensitive). Otherwise, including the first run when "href" is
            // empty, the bookmarks page is built instead.
            if ( PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("href", "").length()> 5
                 && !PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("href", "").substring(0,5).equalsIgnoreCase("data:")
               )  webview.loadUrl( PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("href", "") );
            else
                loadBookmarks();
        }
        ((ViewGroup)findViewById(R.id.Holder)).addView(webview);

        // Back goes through onBackPressed, which steps back in WebView history rather than closing
        // the activity.
        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {  @Override public void onClick(View v) { onBackPressed(); }});
        findViewById(R.id.Forward).setOnClickListener(new View.OnClickListener() {  @Override public void onClick(View v) { if (webview != null) { webview.removeJavascriptInterface("injectedObject"); webview.goForward(); } }});
        // Home finishes the activity; the static WebView survives for the next launch because
        // onDestroy only detaches it.
        findViewById(R.id.Home).setOnClickListener(new View.OnClickListener() {  @Override public void onClick(View v) { finish(); }});
        findViewById(R.id.IncText).setOnClickListener(new View.OnClickListener() {  @Override public void onClick(View v) {
            // Steps text zoom up by 10 with a cap of 200: 190 becomes 200, and 200 or more is set
            // to exactly 200. The value is persisted in onDestroy.
            int zoom = webview.getSettings().getTextZoom();
            if (zoom>=200) zoom = 200;
            else zoom+=10;
            webview.getSettings().setTextZoom(zoom);
        }});
        findViewById(R.id.DecText).setOnClickListener(new View.OnClickListener() {  @Override public void onClick(View v) {
            // Steps down by 10 with a floor of 100: 110 becomes 100, and 100 or less is set to
            // exactly 100.
            int zoom = webview.getSettings().getTextZoom();
            if (zoom<=100) zoom = 100;
            else zoom-=10;
            webview.getSettings().setTextZoom(zoom);
        }});
        findViewById(R.id.Menu).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            // Toggles the toolbar Bar. Hiding it also closes the soft keyboard; showing it first
            // refreshes the address, bookmark icon, title and favicon from the WebView.
            if (findViewById(R.id.Bar).getVisibility() == View.VISIBLE) {
                findViewById(R.id.Bar).setVisibility(View.GONE);
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.editText).getWindowToken(), 0);
            }
            else {
                if (webview.getUrl()!=null) {
                    if (webview.getUrl().contains("data:")) ((EditText)findViewById(R.id.editText)).setText("");
                    else ((EditText)findViewById(R.id.editText)).setText(webview.getUrl());
                    if (IsInBookmarks(webview.getUrl())) ((ImageView)findViewById(R.id.Bookmark)).setImageResource(R.drawable.add_mark);
                    else  ((ImageView)findViewById(R.id.Bookmark)).setImageResource(R.drawable.remove_mark);
                }

                ((TextView)findViewById(R.id.Title)).setText(webview.getTitle());
                if (webview.getFavicon()!=null)  {((ImageView)findViewById(R.id.icon)).setImageBitmap(webview.getFavicon()); findViewById(R.id.icon).setVisibility(View.VISIBLE); }
                else   findViewById(R.id.icon).setVisibility(View.GONE);

                findViewById(R.id.Bar).setVisibility(View.VISIBLE);
            }
        } });
        ((EditText)findViewById(R.id.editText)).setImeActionLabel("GO",KeyEvent.KEYCODE_ENTER);
        ((EditText)findViewById(R.id.editText)).setOnEditorActionListener(new TextView.OnEditorActionListener() { @Override public  boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Loads only on GO or DONE editor actions; every action is still reported as handled
            // by returning true.
            if ((actionId & (EditorInfo.IME_ACTION_GO | EditorInfo.IME_ACTION_DONE)) != 0) {
                if (webview != null) {
                    String urlstring = v.getText().toString();
                    if (urlstring.length()<=6 ||  (!urlstring.substring(0,6).equalsIgnoreCase("http:/") && !urlstring.substring(0,6).equalsIgnoreCase("https:"))) {
                        if (urlstring.contains(".")) urlstring = "http://" + urlstring;
                        else urlstring = "https://www.google.com/search?q="+Uri.encode(urlstring);
                    }
                    webview.removeJavascriptInterface("injectedObject");
                    webview.loadUrl(urlstring);
                }
                // The bar is hidden and the keyboard closed even when no WebView exists.
                findViewById(R.id.Bar).setVisibility(View.GONE);
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.editText).getWindowToken(), 0);
            }
            return true;
        }});


        findViewById(R.id.ZoomIn).setOnClickListener(new View.OnClickListener() {  @Override public void onClick(View v) { webview.zoomIn(); }});
        findViewById(R.id.ZoomOut).setOnClickListener(new View.OnClickListener() {  @Override public void onClick(View v) { webview.zoomOut(); }});
        // Asks the WebView to zoom by a factor of 0.1 of the current scale.
        findViewById(R.id.ZoomOff).setOnClickListener(new View.OnClickListener() {  @Override public void onClick(View v) { webview.zoomBy(0.1f); }});
        // Toggles the current page in the bookmark set; data: pages, such as the bookmarks list,
        // are excluded. The icon is chosen from a fresh lookup after the change.
        findViewById(R.id.Bookmark).setOnClickListener(new View.OnClickListener() {  @Override public void onClick(View v) {
            if (webview.getUrl()!=null && !webview.getUrl().contains("data:")) {
                if (!IsInBookmarks(webview.getUrl())) AddToBookmarks();
                else  RemoveBookmark(webview.getUrl());
                if (IsInBookmarks(webview.getUrl())) ((ImageView)findViewById(R.id.Bookmark)).setImageResource(R.drawable.add_mark);
                else  ((ImageView)findViewById(R.id.Bookmark)).setImageResource(R.drawable.remove_mark);
            }
        }});
        // This button shows the bookmarks page, then closes the bar and keyboard.
        findViewById(R.id.Settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBookmarks();
                findViewById(R.id.Bar).setVisibility(View.GONE);
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.editText).getWindowToken(), 0);
            }
        });
        findViewById(R.id.Refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webview.reload();
            }
        });
        // Second refresh button, visible while no page is loading.
        findViewById(R.id.Refresh2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webview.reload();
            }
        });
        // Tapping the favicon or the title hands the current URL to OpenInChrome.
        findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenInChrome();
            }
        });
        findViewById(R.id.Title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenInChrome();
            }
        });

        findViewById(R.id.Rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the Holder between rotation 0 and 90; any value other than 0 goes back
                // to 0.
                if ( ((RotFrameLayout)findViewById(R.id.Holder)).Rotation==0) ((RotFrameLayout)findViewById(R.id.Holder)).Rotate(90);
                else ((RotFrameLayout)findViewById(R.id.Holder)).Rotate(0);
            }
        });

        onStartCommand(getIntent());

    }

    /**
     * Shows the RotateFS view and starts RotationAlgorithmBase.DoRotation. The view is hidden
     * again on cancel or when onRotatedToFS fires, and only onRotatedToFS opens the current URL.
     * It does this with an ACTION_VIEW intent limited to the package set in setPackage and started
     * as a new task.
     */
    protected void OpenInChrome() { Self.findViewById(R.id.RotateFS).setVisibility(View.VISIBLE); RotationAlgorithmBase.DoRotation(getApplicationContext(), 2, new RotationAlgorithmBase.Listener() {
        @Override public void onRotatedToBS() { }
        @Override public void onRotationCancelled() {
            // Self is checked so a cancel that arrives after onDestroy touches no views.
            if (Self != null && !Self.isFinishing())
                Self.findViewById(R.id.RotateFS).setVisibility(View.GONE);
        }
        @Override public void onRotatedToFS() { Self.findViewById(R.id.RotateFS).setVisibility(View.GONE);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setPackage("com.android.chrome");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(webview.getUrl()));
            startActivity(i);
        }
    });}

    @Override protected void onResume() {
        super.onResume();
    }
    
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys scroll the page instead of changing volume: down calls pageDown and up
        // calls pageUp, each by half a view because the argument is false. Returning true consumes
        // the key; all other keys get default handling.
        if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN || keyCode==KeyEvent.KEYCODE_VOLUME_UP) {
            if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN)
                webview.pageDown(false);
            else
                webview.pageUp(false);
            return true;
        }
        else return super.onKeyDown(keyCode, event);
    }

    /**
     * Compares url case-insensitively with the part before the first "::" of each stored entry; it
     * returns false when no set has been stored yet.
     */
    protected boolean IsInBookmarks(String url) {
        boolean b=false;
        Set<String> Bookmarks = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getStringSet("Bookmarks", null);
        if (Bookmarks!=null) for (String Bookmark : Bookmarks) {
            String _url= Bookmark.split("::")[0];
            if (url.equalsIgnoreCase(_url)) { b=true; break; }
        }
        return b;
    }

    void AddToBookmarks(String url, String title, String icon) {
        // The set from getStringSet is copied into a new LinkedHashSet before adding, because the
        // returned instance must not be modified in place; an identical entry added twice
        // collapses into one.
        Set<String> Bookmarks = PreferenceManager.getDefaultSharedPreferences(this).getStringSet("Bookmarks", new LinkedHashSet<String>());
        Set<String> Bookmarks2 = new LinkedHashSet<String>(Bookmarks);

        Bookmarks2.add(url + "::" + title + (icon.length()>0 ? "::"+icon : ""));
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putStringSet("Bookmarks", Bookmarks2);
        editor.commit();
    }

    /**
     * Removes the first entry whose URL part matches case-insensitively, then writes the copy
     * back; nothing is written when no set is stored.
     */
    void RemoveBookmark(String url ) {
        Set<String> Bookmarks = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getStringSet("Bookmarks", null);
        if (Bookmarks!=null) {
            Set<String> Bookmarks2 = new LinkedHashSet<String>(Bookmarks);
            for (String Bookmark : Bookmarks2) {
                String _url = Bookmark.split("::")[0];
                // Breaking right after remove stops the for-each loop before its iterator is used
                // again, which would otherwise throw ConcurrentModificationException.
                if (url.equalsIgnoreCase(_url)) { Bookmarks2.remove(Bookmark); break; }
            }
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putStringSet("Bookmarks", Bookmarks2);
            editor.commit();
        }
    }

    /**
     * Compresses the bitmap with the given format and quality into memory and returns the bytes as
     * Base64 text; the DEFAULT flag wraps the output with line breaks.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)
    {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Bookmarks the current page and stores its favicon as a PNG data: URI at quality 100, or an
     * empty icon when the page has no favicon.
     */
    void AddToBookmarks() {
        AddToBookmarks( webview.getUrl(),  webview.getTitle(), webview.getFavicon()!=null ? "data:image/png;base64," + encodeToBase64(webview.getFavicon(), Bitmap.CompressFormat.PNG, 100) : "" );
    }


    /**
     * Registered as "injectedObject" on the bookmarks page. Bridge methods are called on a WebView
     * background thread, so preference and WebView work that must happen on the UI thread is
     * posted with runOnUiThread.
     */
    private class JsObject {
        @JavascriptInterface
        public void RemoveBookmark(final String url) {
            // Called by the page's Del() with the entry's URL; it removes the entry and rebuilds
            // the page so the list shows the change.
            if (YoBrowser.Self != null ) YoBrowser.this.runOnUiThread(new Runnable() { @Override public void run() { YoBrowser.Self.RemoveBookmark(url); YoBrowser.Self.loadBookmarks(); }});
        }
        @JavascriptInterface
        public String getStart() {
            // Returns the stored "start" string, or "" when none has been saved.
            return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("start", "");
        }

        @JavascriptInterface
        public void setStart(String str) {
            // Passing the value already stored clears it, so repeated calls toggle: with "x"
            // stored, setStart("x") stores "", and a second setStart("x") stores "x" again. The
            // list page is rebuilt afterwards.
            String s = getStart().equals(str) ? "" : str;

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putString("start", s);
            editor.commit();

            YoBrowser.this.runOnUiThread(new Runnable() { @Override public void run() { loadBookmarks(); }});
        }
    }

    /**
     * Builds the bookmarks list as one HTML string with its own styles and a Del() helper,
     * registers a new JsObject, and loads the page as Base64 data. Its URL therefore starts with
     * "data:", which is how the other handlers recognise this page.
     */
    protected void loadBookmarks() {
        String str = "<html><head><title>"+getString(R.string.app_name)+"</title><style>" +
                "body{text-size:14pt;} " +
                "a {text-decoration: none;} " +
                "ul {list-style-type:none;padding:0px;} " +
                "li {border-bottom:1px solid #000; padding:20px;} " +
                "img {width:32px;height:32px} " +
                ".Selected {font-size:30px; color: #000;} "+
                ".Unselected {font-size:25px; color:#aaa} " +
                ".Del:active {-webkit-filter:invert(100%);} "+
                ".Del{-webkit-filter:none; position:absolute; right:10px; width:32px; height:32px; background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAACXBIWXMAAAsTAAALEwEAmpwYAAAAIGNIUk0AAHolAACAgwAA+f8AAIDoAABSCAABFVgAADqXAAAXb9daH5AAAAH7SURBVHjazNdNiI1hFAfw31s+0jQ2FuQryUc+akQoVjZjKUWykbK4sZh7TWlsxsJsSBgUzcLGBlGyZGFnChHlayIJkQULH8nHwuZcXXrnzvu6c+97//Us3t7zPOf/POf8n+ecRHbMRHeMLkxHR/z7ivd4gOsx3mZZNMlg04V92IIJ4eQ2nuFD2EzDQqwJ+1+4jCNh/18EOjGAMl7gJK7g1RiE52IzejAfgziAz3kILMWlWKAPQ/guHyajhMOxga14nIXAWlzDS2zDiMawGBcxDxtxqx6BJWFwF5vwyfhgKq5iZWzwaRqBjnD8A+tHi1kD6MRNTMKqUM5fBE5gd8T/ueZgQeTBmUjuPwSW4WFk7inNRU9sdjkeVQmcx7pg+DNlUglTQlJZUMG3UM+/mBgnPIztCWbgDXpD62noxVHsD1nVQx8OxZzjdU7hGGYl2ImzmI13GRauRyKLTfVaf41dCS5gUUhExt2lOcjqvIp7GElCkzewJ2N80xzldQ6nsSHBRxzMkWC1Dss1Es7jHPaiP4lsLeFcTjmVa0hXgkQe7MBQWxBoJASV+B5sJASFJ2HhMqxeRHPGqOOadhEVfhUX/hi1xXPcyoLkSSigXERJNhwhSC3JCi9KW1GWd0dX1d6NSTNas358Ga/m9D7ujNKcrsaK8WpOW9Ke/x4AUGS/1UoyXBIAAAAASUVORK5CYII=')}" +
                "</style>" +
                "<script>function Del(url){injectedObject.RemoveBookmark(url);}</script>" +
                "</head><body><ul>";
        Set<String> Bookmarks = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getStringSet("Bookmarks", null);
        final JsObject js = new JsObject();
        js.getStart();

        if (Bookmarks!=null) for (String Bookmark : Bookmarks) {
            // A limit of -1 keeps empty trailing fields, so an entry saved with an empty title
            // ("u::") still yields arr[1] = "". The icon is the optional third field.
            String[] arr = Bookmark.split("::", -1);
            String url =arr[0];
            String title =arr[1];
            String icon = "";
            if (arr.length > 2) icon = arr[2];
            // The URL, icon and title (cut to 80 characters) are HTML-escaped. The delete link
            // carries the URL in data-url and passes it to Del(), returning false so its '#' href
            // is not followed.
            String htmlUrl = TextUtils.htmlEncode(url);
            str += "<li><a href='"+htmlUrl+"'>" + ((icon.length() > 0) ? "<img src='" + TextUtils.htmlEncode(icon) + "'> " : "") + TextUtils.htmlEncode(title.substring(0, Math.min(title.length(), 80))) + " &nbsp;&nbsp;&nbsp;&nbsp;</a><a class='Del'" + " href='#' data-url='" + htmlUrl + "' onclick='Del(this.getAttribute(\"data-url\"));return false;'></a></li>";
        }

        str += "</ul></body></html>";
        // Added before loadData because an interface registered with addJavascriptInterface
        // becomes visible to page script only from the next page load.
        webview.addJavascriptInterface(js, "injectedObject");
        // getBytes uses the platform default charset, which is UTF-8 on Android, matching the
        // charset declared to loadData.
        String base64 = Base64.encodeToString(str.getBytes(),Base64.DEFAULT);
        webview.loadData(base64, "text/html; charset=utf-8", "base64");
    }

    @Override
    protected void onDestroy() {
        // Cleared first so that WebView callbacks arriving during or after teardown skip all view
        // updates.
        Self = null;

        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Saves the current text zoom so the next WebView build starts from it.
        e.putInt("TextZoom", webview.getSettings().getTextZoom());
        e.commit();

        Log.d(TAG, "Web view " + webview);
        webview.getSettings().setBuiltInZoomControls(false);

        // Detaches the static WebView from this activity's layout so the next onCreate can add it
        // to its own Holder, since a view can have only one parent.
        if (webview != null) ((ViewGroup)webview.getParent()).removeView(webview);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back only steps through WebView history and never finishes the activity; the Home button
        // does that.
        if (webview!=null) { webview.removeJavascriptInterface("injectedObject"); webview.goBack(); }
    }
}

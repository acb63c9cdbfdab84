/*
 * Stand-in for the old support library's ActionBarActivity: TestWebView uses only what Activity
 * has, and its theme in the manifest gives it the action bar.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike the support library class, this has no getSupportActionBar.
 */
public class ActionBarActivity extends Activity {
}

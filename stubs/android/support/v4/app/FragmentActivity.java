/*
 * Stand-in for the support library's FragmentActivity, which Glide 3 names (and tests a context
 * against) but this app never uses; no registry here serves the library as a jar.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}

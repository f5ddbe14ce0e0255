/*
 * Stand-in for the support library's Fragment, which Glide 3 names but this app never uses.
 */
package android.support.v4.app;

public class Fragment {
}

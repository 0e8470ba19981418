/*
 * Stand-in for the maker's Android library (not available here): the application class the
 * manifest names. It adds nothing to android.app.Application.
 */
package com.LibAndroid.Utils.Application;

import android.app.Application;

public class LorveraAppGlobal extends Application {
}

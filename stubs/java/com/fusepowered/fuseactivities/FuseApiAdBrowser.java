/*
 * Stand-in for the Fuse SDK's full-screen ad activity.
 */
package com.fusepowered.fuseactivities;

import android.app.Activity;

public class FuseApiAdBrowser extends Activity
{
}

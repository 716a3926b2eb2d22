/*
 * Stand-in for the Fuse SDK's "more games" activity.
 */
package com.fusepowered.fuseactivities;

import android.app.Activity;

public class FuseApiMoregamesBrowser extends Activity
{
}

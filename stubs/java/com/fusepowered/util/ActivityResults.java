/*
 * Stand-in for the Fuse SDK's results of its ad activities.
 */
package com.fusepowered.util;

public enum ActivityResults
{
    AD_CLICKED, AD_DISPLAYED
}

/*
 * Stand-in for Amazon GameCircle's pop-up positions.
 */
package com.amazon.ags.api.overlay;

public enum PopUpLocation
{
    TOP_LEFT, TOP_CENTER, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
}

/*
 * Stand-in for the Tapjoy SDK's notice of newly earned points.
 */
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier
{
    void earnedTapPoints(int amount);
}

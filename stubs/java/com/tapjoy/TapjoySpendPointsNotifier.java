/*
 * Stand-in for the Tapjoy SDK's answer to a request to spend points.
 */
package com.tapjoy;

public interface TapjoySpendPointsNotifier
{
    void getSpendPointsResponse(String currencyName, int pointTotal);

    void getSpendPointsResponseFailed(String error);
}

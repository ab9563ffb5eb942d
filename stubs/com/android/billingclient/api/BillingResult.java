// Stand-in for Google Play Billing's BillingResult (the library is not served). The app reads the
// response code and debug message as the fields a and b, or through the getters.
package com.android.billingclient.api;

public class BillingResult {
    public int a;
    public String b;

    public int getResponseCode() {
        return a;
    }

    public String getDebugMessage() {
        return b;
    }
}

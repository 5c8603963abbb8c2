// Stand-in for Google Mobile Ads (no ad network can be reached here): ads never fill.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

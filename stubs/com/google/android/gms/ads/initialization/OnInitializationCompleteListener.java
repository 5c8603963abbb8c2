// Stand-in for Google Mobile Ads (no ad network can be reached here): ads never fill.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}

// Stand-in for Google Mobile Ads (not served here): the status of initialization.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}

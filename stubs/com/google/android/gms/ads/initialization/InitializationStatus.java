// Stand-in for the ads SDK's InitializationStatus (not served here): holds nothing.
package com.google.android.gms.ads.initialization;

/**
 * No getAdapterStatusMap, unlike the SDK's.
 */
public interface InitializationStatus {
}

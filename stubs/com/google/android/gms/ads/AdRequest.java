/*
 * STAND-IN for the Google Mobile Ads class of this name, not the real SDK: the app's ad helpers
 * compile and run against it, and no ad network is reached. Only the members the app calls.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What an ad request carries: the test devices and the network extras. */
public final class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    final List<String> testDevices;
    final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        testDevices = new ArrayList<>(builder.testDevices);
        networkExtras = new HashMap<>(builder.networkExtras);
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<>();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            networkExtras.put(adapter, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}

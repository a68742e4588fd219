package com.zalretra.geolocation.template.v1_1.drone_zones;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

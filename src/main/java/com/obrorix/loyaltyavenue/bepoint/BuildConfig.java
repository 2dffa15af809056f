package com.obrorix.loyaltyavenue.bepoint;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

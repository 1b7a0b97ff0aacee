package com.renridor.flutter_singbox;

import e2.f_2;

public enum SingboxStatus {
    STOPPED,
    STARTING,
    STARTED,
    STOPPING;

    /**
     * Built once at class load; getEntries always returns this same object.
     */
    private static final l6.a_2 $ENTRIES = f_2.H(values());

    public static l6.a_2 getEntries() {
        return $ENTRIES;
    }
}

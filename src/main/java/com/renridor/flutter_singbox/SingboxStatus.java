/*
 * Four service lifecycle states; getEntries returns one list built once from values().
 */
package com.renridor.flutter_singbox;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SingboxStatus {
    STOPPED,
    STARTING,
    STARTED,
    STOPPING;

    private static final EnumEntries<SingboxStatus> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<SingboxStatus> getEntries() {
        return ENTRIES;
    }
}

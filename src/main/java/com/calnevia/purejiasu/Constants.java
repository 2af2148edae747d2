/*
 * Holds shared constant values: the shared-preferences file name, broadcast action strings built
 * from the package name, event keys, a message and command code set, event payload type codes and
 * a five-value state code range.
 */
package com.calnevia.purejiasu;

import org.jetbrains.annotations.NotNull;

public final class Constants {
    @NotNull
    public static final String SHARED_PREFERENCE_NAME = "FlutterSharedPreferences";
    @NotNull
    public static final String AOX_PACKAGE = "com.calnevia.purejiasu";
    /**
     * Built from AOX_PACKAGE, giving "com.calnevia.purejiasu.action.ui". Changing AOX_PACKAGE renames
     * both broadcast actions, so every sender and receiver must match.
     */
    @NotNull
    public static final String BROADCAST_ACTION_UI = AOX_PACKAGE + ".action.ui";
    @NotNull
    public static final String EVENT_ACTIVE = "event_active";
    @NotNull
    public static final String EVENT_STATES = "event_states";
    @NotNull
    public static final String EVENT_STATS = "event_stats";
    /**
     * Evaluates to "com.calnevia.purejiasu.action.service".
     */
    @NotNull
    public static final String BROADCAST_ACTION_SERVICE = AOX_PACKAGE + ".action.service";
    public static final int MSG_COMMAND = 0x02;
    /**
     * The command codes are distinct, so a receiver can tell stop from reload by value alone.
     */
    public static final int COMMAND_STOP = 1;
    public static final int COMMAND_RELOAD = 2;
    /**
     * The event type codes run 1 to 3 with no gaps or repeats.
     */
    public static final int EVENT_TYPE_INT = 1;
    public static final int EVENT_TYPE_STRING = 2;
    public static final int EVENT_TYPE_MAP_INT = 3;

    /**
     * The states run from 0 to 4, so a new state needs an unused value.
     */
    public static final int STATE_STOPPED = 0;
    public static final int STATE_STARTING = 1;
    public static final int STATE_STARTED = 2;
    public static final int STATE_STOPPING = 3;
    public static final int STATE_RESTARTING = 4;

    @NotNull
    public static final Constants INSTANCE = new Constants();
}

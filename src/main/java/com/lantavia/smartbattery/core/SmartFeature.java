/*
 * An enum of six constants, one per smart feature, with no fields or methods.
 */
package com.lantavia.smartbattery.core;

public enum SmartFeature {
    SMART_WIFI,
    SMART_MOB_DATA,
    SMART_SYNC,
    SMART_APPS,
    SMART_DISPLAY,
    SMART_SOUNDS
}

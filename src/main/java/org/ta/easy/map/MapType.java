/*
 * Map types in the order whose ordinals the settings store, so moving or inserting a constant
 * changes what a stored number means.
 */
package org.ta.easy.map;

/**
 * Map type of a taxi service's settings ("map_type" is this enum's ordinal).
 */
public enum MapType {
    GOOGLE,
    OSM,
    VISICOM,
    YANDEX,
    GOOGLE_YANDEX,
    OSMPERSONAL,
    OSMCUSTOMTILE;

    /**
     * An unknown number gives OSM, the settings' default.
     */
    public static MapType getMapType(int ordinal) {
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : OSM;
    }
}

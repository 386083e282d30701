/*
 * Holds used and free space sizes in megabytes as fixed ints, returned by getters without range
 * checks.
 */
package com.galvozo.devicemanager.models;

public class SpaceInfoMode {
    public SpaceInfoMode(int usedSpaceMb, int freeSpaceMb) {
        this.usedSpaceMb = usedSpaceMb;
        this.freeSpaceMb = freeSpaceMb;
    }

    private final int usedSpaceMb;
    private final int freeSpaceMb;

    public int getUsedSpaceMb() {
        return usedSpaceMb;
    }

    public int getFreeSpaceMb() {
        return freeSpaceMb;
    }
}

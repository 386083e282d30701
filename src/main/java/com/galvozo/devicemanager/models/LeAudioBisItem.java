/*
 * A plain value holder: the constructor takes all six fields and each getter returns its field as
 * stored. Every field is a boxed type, a String or an array, so any of them may be null. That is
 * how an item that carries only its id leaves the other fields unset.
 */
package com.galvozo.devicemanager.models;

/**
 * One LE Audio broadcast (BIS) the device reports. An item from a delete list carries only its id.
 */
public class LeAudioBisItem {
    private final Integer broadcastCodeId;
    private final byte[] broadcastCode;
    private final Integer bisIndex;
    private final String groupName;
    private final String leftOrRight;
    private final Boolean currentBig;

    /**
     * Arguments are stored as given, with no checks, and the broadcast code array is kept by
     * reference rather than copied.
     */
    public LeAudioBisItem(Integer broadcastCodeId, byte[] broadcastCode, Integer bisIndex, String groupName,
                          String leftOrRight, Boolean currentBig) {
        this.broadcastCodeId = broadcastCodeId;
        this.broadcastCode = broadcastCode;
        this.bisIndex = bisIndex;
        this.groupName = groupName;
        this.leftOrRight = leftOrRight;
        this.currentBig = currentBig;
    }

    public Integer getBroadcastCodeId() {
        return broadcastCodeId;
    }

    public byte[] getBroadcastCode() {
        return broadcastCode;
    }

    public Integer getBisIndex() {
        return bisIndex;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getLeftOrRight() {
        return leftOrRight;
    }

    public Boolean getCurrentBig() {
        return currentBig;
    }
}

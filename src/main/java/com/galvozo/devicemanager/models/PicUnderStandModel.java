/*
 * Pairs a picture path with a request id; both are set only through the constructor.
 */
package com.galvozo.devicemanager.models;

public class PicUnderStandModel {

    public PicUnderStandModel( String picPath,  String picRequestId ) {
        this.picPath = picPath;
        this.picRequestId = picRequestId;
    }

    private String picPath;

    private String picRequestId;

}

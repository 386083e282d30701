/*
 * Wraps a list of SinglePoint endpoints.
 */
package com.galvozo.devicemanager.models;

import java.util.ArrayList;
import java.util.List;

public class Multipoint {

    private final List<SinglePoint> endpoints = new ArrayList<>();

    public Multipoint(List<SinglePoint> singlePoints) {
        // The list is copied, so later changes to the argument are not seen, but getEndpoints
        // returns this internal list itself.
        endpoints.addAll(singlePoints);
    }

    public List<SinglePoint> getEndpoints() {
        return endpoints;
    }

}

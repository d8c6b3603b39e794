/*
 * Pairs the route lists of both directions with the direction and index of one chosen stop, which
 * the route dialog reads to open at that stop.
 */
package com.brimetia.sgtransport;

import java.util.ArrayList;

class BusRouteLoadResult {
    private ArrayList<BusRouteEntry>[] routes;
    private int direction,position;

    BusRouteLoadResult(ArrayList<BusRouteEntry>[] mRoutes, int direction, int position){
        this.routes=mRoutes;
        this.direction=direction;
        this.position=position;
    }

    ArrayList<BusRouteEntry>[] getRoutes() {
        return routes;
    }

    int getDirection() {
        return direction;
    }

    int getPosition() {
        return position;
    }
}

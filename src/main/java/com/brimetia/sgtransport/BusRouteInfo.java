/*
 * Holds the route dialog's header data for one service: bus number, operator, loop flag and one
 * timetable list per direction. It has only getters, and getTimetables hands back the stored array
 * itself.
 */
package com.brimetia.sgtransport;

import java.util.ArrayList;

class BusRouteInfo {
    private String busNo,operator;
    private boolean loopService;
    private ArrayList<String>[] timetables;

    BusRouteInfo(String busNo, String operator, boolean loopService, ArrayList<String>[] timetables) {
        this.busNo=busNo;
        this.operator=operator;
        this.loopService=loopService;
        this.timetables=timetables;
    }

    boolean isLoopService() {
        return loopService;
    }

    String getBusNo() {
        return busNo;
    }

    String getOperator() {
        return operator;
    }

    ArrayList<String>[] getTimetables() {
        return timetables;
    }
}

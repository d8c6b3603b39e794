package com.brimetia.sgtransport;

/**
 * One row of the next buses list: its number in the list, the minutes to arrival and the clock
 * time of arrival.
 */
class BusArrival2 {
    private int index;
    private String minutes, time;

    /**
     * minutes and time are kept as display text. Nothing is parsed or checked here.
     */
    BusArrival2(int index, String minutes, String time) {
        this.index = index;
        this.minutes = minutes;
        this.time = time;
    }

    int getIndex() {
        return index;
    }

    String getMinutes() {
        return minutes;
    }

    String getTime() {
        return time;
    }
}

/*
 * Opens the "sgbus" database through DatabaseHelper at version 7, then calls initDatabase with
 * that same version.
 */
package com.brimetia.sgtransport;

import android.content.Context;

import com.brimetia.librarycomponent.DatabaseHelper;

class SgBusDatabase extends DatabaseHelper {
    SgBusDatabase(Context context) {
        super(context, "sgbus", null, 7);
        initDatabase(7);
    }
}

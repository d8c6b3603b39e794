package com.brimetia.sgtransport;

import android.content.Context;

import com.brimetia.librarycomponent.DatabaseHelper;

class MrtDatabaseHelper extends DatabaseHelper {

    /**
     * MRT database helper constructor
     * @param c Application Context
     */
    MrtDatabaseHelper(Context c) {
        // Opens database "sgmrt" at schema version 5; raising one number without the other breaks
        // upgrade handling.
        super(c, "sgmrt", null, 5);
        initDatabase(5);
    }
}

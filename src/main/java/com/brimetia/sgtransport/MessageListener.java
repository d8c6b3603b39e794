/*
 * Lets fragments and their host exchange numbered Bundle messages.
 */
package com.brimetia.sgtransport;

import android.os.Bundle;

interface MessageListener {
    void onMessage(int messageID, Bundle data);
}

// Stand-in for the vendor's legacy scanning core (not served by any registry): the callbacks it makes to the app.
package com.torroren.avcore.legacy;

import com.torroren.avcore.legacy.dtos.StateLegacy;

public interface ICoreDelegateLegacy {

    void stateChanged(StateLegacy newState, boolean isConnected);

    void networkBusyStateChanged(boolean isBusy);

    void writeSettings(String settingsJson);

    void labelDetected();

    void setUsabilityId(long usabilityId);
}

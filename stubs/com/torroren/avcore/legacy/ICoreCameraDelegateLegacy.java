// Stand-in for the vendor's legacy scanning core (not served by any registry): the camera control it asks for.
package com.torroren.avcore.legacy;

public interface ICoreCameraDelegateLegacy {

    /** Exposure correction between -1 (brighter) and 1 (darker). */
    void setExposure(double exposure);
}

/*
 * Picks camera and scan tuning for the current device by matching its name, the model followed by
 * the manufacturer in parentheses, against the keys of a table filled once in init. Lookup walks
 * the entries in insertion order and takes the first key that PatternMatcher accepts. When no key
 * matches, a profile with all three settings null is returned, so callers never get null.
 */
package com.torroren.android.sdk.scan.device

import android.os.Build
import com.torroren.android.sdk.commons.PatternMatcher

internal object DeviceProfiles {

    /**
     * mutableMapOf gives a LinkedHashMap, so iteration follows insertion order, which the
     * first-match rule depends on. Assigning an existing key again replaces its value but keeps
     * its original position.
     */
    private var deviceProfiles: MutableMap<String, DeviceProfile> = mutableMapOf()

    init {
        // Note: The order goes from very specific to least specific (all Huawei devices).
        // If a device matches more than one profile entry, the *first* matching entry is used.

        deviceProfiles["ANA-.*().*HUAWEI."] =
            DeviceProfile(
                deviceConfig = DeviceConfig(
                    cameraApi = CameraApi.API_2,
                    focusModeProvider = null,
                    scanSettings = ScanSettings(
                        focusMode = null,
                        downScaleFactorForImagePreprocessing = null,
                        useEntireYuvFrameForScan = true
                    )
                )
            )

        // Differs from the entry above only by setting a 0.9 downscale factor for image
        // preprocessing.
        deviceProfiles["ELS-.*().*HUAWEI."] =
            DeviceProfile(
                deviceConfig = DeviceConfig(
                    cameraApi = CameraApi.API_2,
                    focusModeProvider = null,
                    scanSettings = ScanSettings(
                        focusMode = null,
                        downScaleFactorForImagePreprocessing = 0.9f,
                        useEntireYuvFrameForScan = true
                    )
                )
            )

        // Unlike the two model entries above, this one leaves cameraApi null and keeps only
        // whole-frame YUV scanning.
        deviceProfiles[".*().*HUAWEI."] =
            DeviceProfile(
                deviceConfig = DeviceConfig(
                    cameraApi = null,
                    focusModeProvider = null,
                    scanSettings = ScanSettings(
                        focusMode = null,
                        downScaleFactorForImagePreprocessing = null,
                        useEntireYuvFrameForScan = true
                    )
                )
            )

        // The only entry that sets continuous focus and turns whole-frame YUV scanning off, with a
        // 0.3 downscale factor.
        deviceProfiles["D5503.Sony."] =
            DeviceProfile(
                deviceConfig = DeviceConfig(
                    cameraApi = CameraApi.API_2,
                    focusModeProvider = null,
                    scanSettings = ScanSettings(
                        focusMode = FocusMode.CONTINUOUS,
                        downScaleFactorForImagePreprocessing = 0.3f,
                        useEntireYuvFrameForScan = false
                    )
                )
            )

        // Selects API_1 and a macro focus mode provider, and leaves scanSettings null instead of
        // setting scan flags.
        deviceProfiles["Redmi.6A.XIAOMI."] =
            DeviceProfile(
                deviceConfig = DeviceConfig(
                    cameraApi = CameraApi.API_1,
                    focusModeProvider = FocusModeProvider(
                        focusMode = FocusMode.MACRO
                    ),
                    scanSettings = null
                )
            )
    }

    /**
     * Rebuilt from Build fields on each read; for a model "X" made by "Y" it yields "X(Y)".
     */
    val deviceName: String
        get() = Build.MODEL + "(" + Build.MANUFACTURER + ")"

    fun findDeviceProfile(): DeviceProfile =
        deviceProfiles.entries.firstOrNull { PatternMatcher.deviceNameIsMatching(it.key, deviceName) }
            ?.value ?: DeviceProfile(DeviceConfig(null, null, null))
}

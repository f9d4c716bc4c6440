package com.torroren.android.sdk.scan.device

/**
 * Device-specific camera and scan settings; null members keep the defaults.
 */
class DeviceProfile(val deviceConfig: DeviceConfig)

class DeviceConfig(
    val cameraApi: CameraApi?,
    val focusModeProvider: FocusModeProvider?,
    val scanSettings: ScanSettings?
)

enum class CameraApi {
    API_1,
    API_2
}

/**
 * @property downScaleFactorForImagePreprocessing share of the sensor kept by the Camera2 crop
 * (1 = no crop)
 * @property useEntireYuvFrameForScan the whole frame is scanned instead of the viewfinder region
 */
class ScanSettings(
    val focusMode: FocusMode?,
    val downScaleFactorForImagePreprocessing: Float?,
    val useEntireYuvFrameForScan: Boolean
)

/**
 * The order is read by position by the Camera2 session: MACRO, AUTO, CONTINUOUS_PICTURE.
 */
enum class FocusMode {
    MACRO,
    NORMAL,
    CONTINUOUS
}

enum class AutofocusMode {
    DISABLED,
    PASSIVE_ONLY,
    ENABLED_AUTO
}

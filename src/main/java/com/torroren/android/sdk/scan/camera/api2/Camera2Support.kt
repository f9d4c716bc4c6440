package com.torroren.android.sdk.scan.camera.api2

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import com.torroren.android.sdk.integration.configs.AvCameraConfig
import com.torroren.android.sdk.scan.device.CameraApi
import com.torroren.android.sdk.scan.device.DeviceProfiles
import com.torroren.android.sdk.scan.session.avas.AvasCameraInfo
import com.torroren.android.sdk.scan.session.avas.Camera2ApiAvasCameraInfo

/**
 * Chooses between the Camera2 API and the legacy camera, picks the camera to open and describes
 * the cameras for AVAS.
 */
object Camera2Support {

    /**
     * The camera to open.
     */
    class CameraIdInfo(val id: String, val facing: Int?, val hardwareLevel: Int?) {
        override fun toString(): String = "CameraIdInfo(id=$id, facing=$facing, hardwareLevel=$hardwareLevel)"
    }

    /**
     * A device profile's camera API decides; otherwise Camera2 is used when the selected camera
     * offers more than the LEGACY hardware level.
     */
    fun isCamera2Supported(context: Context, config: AvCameraConfig): Boolean {
        when (DeviceProfiles.findDeviceProfile().deviceConfig.cameraApi) {
            CameraApi.API_1 -> return false
            CameraApi.API_2 -> return true
            null -> {}
        }
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager? ?: return false
        return try {
            val level = findCameraIdInfo(manager, config).hardwareLevel
            level != null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
        } catch (e: CameraAccessException) {
            false
        } catch (e: NoSuchElementException) {
            false
        }
    }

    /**
     * The first camera facing as the config asks; the first camera when none does.
     * Throws NoSuchElementException when the device lists no camera.
     */
    fun findCameraIdInfo(manager: CameraManager, config: AvCameraConfig): CameraIdInfo {
        val wanted = if (config.facing() == AvCameraConfig.CameraFacing.FRONT) {
            CameraCharacteristics.LENS_FACING_FRONT
        } else {
            CameraCharacteristics.LENS_FACING_BACK
        }
        val cameras = manager.cameraIdList.map { id ->
            val characteristics = manager.getCameraCharacteristics(id)
            CameraIdInfo(
                id,
                characteristics[CameraCharacteristics.LENS_FACING],
                characteristics[CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL]
            )
        }
        return cameras.firstOrNull { it.facing == wanted } ?: cameras.first()
    }

    /**
     * The camera whose torch is used: the one that is opened.
     */
    fun findCameraId(manager: CameraManager, config: AvCameraConfig): String =
        findCameraIdInfo(manager, config).id

    fun createCameraInfo(
        cameraId: String,
        characteristics: CameraCharacteristics,
        requestBuilder: CaptureRequest.Builder?
    ): AvasCameraInfo = Camera2ApiAvasCameraInfo(
        cameraId,
        toCamera1Facing(characteristics[CameraCharacteristics.LENS_FACING]),
        characteristics[CameraCharacteristics.FLASH_INFO_AVAILABLE],
        characteristics[CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL],
        requestBuilder?.get(CaptureRequest.CONTROL_AF_MODE)
    )

    /**
     * All cameras of the device; empty when the camera service cannot be read.
     */
    fun listCameras(manager: CameraManager): List<AvasCameraInfo> = try {
        manager.cameraIdList.map { id -> createCameraInfo(id, manager.getCameraCharacteristics(id), null) }
    } catch (e: CameraAccessException) {
        emptyList()
    }

    /**
     * Camera2 counts front 0 and back 1; the reports use the legacy numbering (back 0, front 1).
     */
    private fun toCamera1Facing(lensFacing: Int?): Int? = when (lensFacing) {
        CameraCharacteristics.LENS_FACING_BACK -> 0
        CameraCharacteristics.LENS_FACING_FRONT -> 1
        else -> lensFacing
    }
}

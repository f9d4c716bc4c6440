/*
 * Collects app, device, OS and camera details into a list of DeviceMap key/value entries. build
 * creates the entries in a fixed order, starting with the legacy_json entry produced by
 * legacyJsonObj. The two camera entries hold Jackson-serialized JSON of the constructor's camera
 * info with null fields omitted, and they are flagged json = true. Every value is read when build
 * is called, so each call reflects the current package, locale, display and configuration state.
 */
package com.torroren.android.sdk.scan.session.avas

import android.content.Context
import android.content.res.Resources
import android.os.Build
import com.torroren.android.resources.styleables.getDeviceName
import com.torroren.android.sdk.integration.configs.AvScanConfig
import com.torroren.android.util.display.DisplayUtils
import com.torroren.avas.dtos.DeviceMap
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.json.JSONException
import org.json.JSONObject

/**
 * Class responsible for generating the required device map for the AvAS
 */
class AvasDeviceMapBuilder(
	private val context: Context,
	private val scanConfig: AvScanConfig,
	private val cameraSelected: AvasCameraInfo,
	private val camerasAvailable: List<AvasCameraInfo>
) {

	/**
	 * Package info is looked up separately for app_build, app_id and app_version.
	 * app_preferred_locale comes from the system resources' locale as a language tag, while
	 * legacy_json's device_locale uses only the country of the app context's locale.
	 */
	@Suppress("LongMethod")
	fun build(): List<DeviceMap> {
		return arrayOf(
			DeviceMap(
				key = "legacy_json",
				value = legacyJsonObj().toString().trimIndent()
			),
			DeviceMap(
				key = "app_build",
				value = context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString()
			),
			DeviceMap(
				key = "app_id",
				value = context.packageManager.getPackageInfo(context.packageName, 0).packageName
			),
			DeviceMap(
				key = "app_preferred_locale",
				value = Resources.getSystem().configuration.locale.toLanguageTag()
			),
			DeviceMap(
				key = "app_version",
				value = context.packageManager.getPackageInfo(context.packageName, 0).versionName
			),
			DeviceMap(
				key = "camera_selected",
				json = true,
				value = jacksonObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL)
					.writeValueAsString(cameraSelected)
			),
			DeviceMap(
				key = "cameras_available",
				json = true,
				value = jacksonObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL)
					.writeValueAsString(camerasAvailable)
			),
			DeviceMap(
				key = "manufacturer",
				value = Build.MANUFACTURER
			),
			DeviceMap(
				key = "model",
				value = getDeviceName()
			),
			DeviceMap(
				key = "os_name",
				value = "Android"
			),
			DeviceMap(
				key = "os_version",
				value = Build.VERSION.RELEASE
			),
			DeviceMap(
				key = "os_api_level",
				value = Build.VERSION.SDK_INT
			)
		).toList()
	}

	/**
	 * Generates the legacy json object
	 *
	 * @return A JSONObject with device legacy json specifications
	 */
	@Throws(JSONException::class)
	fun legacyJsonObj(): JSONObject = JSONObject().apply {
		put("user_agent", "")
		put("os_type", 1)
		// Display dimensions are truncated to whole numbers with toInt before being stored.
		put("display_height", DisplayUtils.getDisplayHeight(context).toInt())
		put("display_width", DisplayUtils.getDisplayWidth(context).toInt())
		put("model", getDeviceName())
		put("manufacturer", Build.MANUFACTURER)
		put("os_version", Build.VERSION.RELEASE)
		put("device_locale", context.resources.configuration.locale.country)
		// app_type is the ordinal of the configured label type, so reordering that enum's
		// constants changes the value that is sent.
		put("app_type", scanConfig.labelType().ordinal)
	}
}

package com.torroren.android.sdk.brand.views.incident

import android.content.Context
import com.torroren.android.app.config.SdkConfigs
import com.torroren.android.app.image.HttpClientConfig
import com.torroren.android.core.util.log.Logger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends an incident report as a multipart form POST to the incident server of the app settings.
 */
class IncidentPostRequest : HttpClientConfig() {

	/**
	 * What the user reported. Empty or null texts are sections that were not shown; the picture
	 * is PNG bytes or null.
	 */
	class IncidentReportContent(
		val comment: String?,
		val buyingLocation: String?,
		val mail: String?,
		val name: String?,
		val country: String?,
		val picture: ByteArray?
	)

	init {
		afterInject()
	}

	/**
	 * Blocks until the server answered, so it must run off the main thread. True only when the
	 * server accepted the report (HTTP 2xx); any failure, thrown or answered, gives false.
	 */
	fun sendPost(context: Context?, configId: Int, key: String?, sessionId: String, content: IncidentReportContent?): Boolean {
		return try {
			val form = MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("configId", configId.toString())
				.addFormDataPart("sessionId", sessionId)
			key?.let { form.addFormDataPart("key", it) }
			content?.comment?.let { form.addFormDataPart("comment", it) }
			content?.buyingLocation?.let { form.addFormDataPart("buyingLocation", it) }
			content?.mail?.let { form.addFormDataPart("mail", it) }
			content?.name?.let { form.addFormDataPart("name", it) }
			content?.country?.let { form.addFormDataPart("country", it) }
			content?.picture?.let { form.addFormDataPart("picture", "picture.png", it.toRequestBody(PNG)) }
			val request = Request.Builder()
				.url(SdkConfigs.appSettings.incidentUrl + PATH)
				.post(form.build())
				.build()
			okHttpClient.newCall(request).execute().use { it.isSuccessful }
		} catch (e: Exception) {
			Logger.error("Incident report not sent: $e")
			false
		}
	}

	companion object {
		const val PATH = "/incident/reports"
		private val PNG = "image/png".toMediaType()
	}
}

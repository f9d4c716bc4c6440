// Stand-in for the vendor's server client (not served by any registry). It runs one scan session against the
// session server over HTTPS (JSON bodies, paths under /v11/session/) and calls IAvasDelegate back on its own
// thread, in the order of a session: state changes, session started, ready, TCC; label data, the server's
// pieces of intelligence and participant result for a published label; session end after the participant
// result; errors as avasError. Nothing is called back from the constructor or after shutdown().
package com.torroren.avas

import com.torroren.avas.dtos.AvasState
import com.torroren.avas.dtos.Configuration
import com.torroren.avas.dtos.DynamicConfiguration
import com.torroren.avas.dtos.ErrorCode
import com.torroren.avas.dtos.GeoLocation
import com.torroren.avas.dtos.IncidentSection
import com.torroren.avas.dtos.LabelData
import com.torroren.avas.dtos.ParticipantResult
import com.torroren.avas.dtos.ResultUrl
import com.torroren.avas.dtos.UrlUpdate
import com.torroren.avcore.dtos.AuthenticationResult
import com.torroren.commons.dtos.PieceOfIntelligence
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AvasClient(private val configuration: Configuration, private val delegate: IAvasDelegate) {

    /** An answer of the server with an error status. */
    private class ServerError(val code: ErrorCode, message: String, val url: String?) : Exception(message)

    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "avas-client") }
    @Volatile
    private var closed = false
    private var baseUrl: String? = null
    private var sessionId: String? = null

    fun start() = submit {
        state(AvasState.CONNECTING)
        val request = JSONObject()
            .put("apiKey", configuration.apiKey)
            .put("role", configuration.role)
            .put("recentInstallId", configuration.recentInstallId ?: JSONObject.NULL)
            .put("attestationMode", configuration.attestationMode.name)
            .put("coreVersion", configuration.coreVersion.version)
            .put("clientVersion", configuration.clientVersion.version)
            .put("deviceMaps", JSONArray().apply {
                configuration.deviceMaps.forEach {
                    put(JSONObject().put("key", it.key).put("value", it.value ?: JSONObject.NULL).put("json", it.json))
                }
            })
        var answer: JSONObject? = null
        var lastFailure: IOException? = null
        // The first endpoint that answers serves the whole session.
        for (endpoint in configuration.endpoints) {
            val base = if (endpoint.contains("://")) endpoint.trimEnd('/') else "https://$endpoint"
            try {
                answer = post(base, "start", request)
                baseUrl = base
                break
            } catch (e: IOException) {
                lastFailure = e
            }
        }
        if (answer == null) {
            throw ServerError(ErrorCode.CONNECTION_FAILED, lastFailure?.message ?: "no endpoint", null)
        }
        state(AvasState.CONNECTED)
        val id = answer.getString("sessionId")
        sessionId = id
        callback { delegate.avasSessionStarted(answer.getString("nodeId"), id, answer.getString("installId")) }
        state(AvasState.SESSION_STARTED)
        state(AvasState.READY)
        answer.optJSONObject("dynamicConfig")?.let { config ->
            callback { delegate.avasDynamicConfigReceived(DynamicConfiguration(config.toString())) }
        }
        callback { delegate.avasTccReceived(answer.getString("tcc")) }
    }

    fun sendGeoLocation(geo: GeoLocation) = submit {
        sessionPost(
            "geo", JSONObject().put("source", geo.source.name).put("latitude", geo.latitude)
                .put("longitude", geo.longitude).put("accuracy", geo.accuracy)
        )
    }

    fun sendTelemetry(json: String) = submit {
        sessionPost("telemetry", JSONObject().put("telemetry", json))
    }

    fun sendPoI(poi: PieceOfIntelligence) = submit {
        val answer = sessionPost("poi", JSONObject().put("kind", poi.kind).put("content", poi.contentJson))
        answer.optJSONObject("labelData")?.let { label ->
            val labelData = LabelData(
                label.getString("slid").toLong(36),
                resultUrls(label.optJSONArray("resultUrls")),
                label.optStringOrNull("campaignUrl"),
                label.optJSONArray("incidentSections")?.let { sections ->
                    Array(sections.length()) { IncidentSection.valueOf(sections.getString(it)) }
                }
            )
            callback { delegate.avasLabelDataReceived(labelData) }
        }
        answer.optJSONArray("pois")?.let { pois ->
            for (i in 0 until pois.length()) {
                val p = pois.getJSONObject(i)
                callback { delegate.avasPoiReceived(PieceOfIntelligence(p.getString("kind"), p.getString("content"))) }
            }
        }
        answer.optJSONObject("participantResult")?.let { pr ->
            callback { delegate.avasParticipantResultReceived(ParticipantResult(pr.getString("role"), pr.getString("authResult"))) }
        }
    }

    fun sendParticipantResult(json: String) = submit {
        val answer = sessionPost("result", JSONObject().put("result", json))
        val urlUpdate = answer.optJSONObject("urlUpdate")?.let { update ->
            UrlUpdate(resultUrls(update.optJSONArray("resultUrls")), update.optStringOrNull("campaignUrl"))
        }
        callback { delegate.avasSessionEnded(answer.getString("attestationToken").toByteArray(Charsets.US_ASCII), urlUpdate) }
        state(AvasState.ISOLATED)
    }

    /** Ends the client: queued requests are dropped and nothing more is called back. */
    fun shutdown() {
        closed = true
        executor.shutdownNow()
    }

    private fun submit(task: () -> Unit) {
        if (closed) return
        executor.execute {
            try {
                task()
            } catch (e: ServerError) {
                callback { delegate.avasError(e.code, e.message ?: "", e.url) }
            } catch (e: IOException) {
                // A request that fails once the session runs means the connection is gone.
                callback { delegate.avasError(ErrorCode.CONNECTION_LOST, e.message ?: "", null) }
            } catch (e: JSONException) {
                callback { delegate.avasError(ErrorCode.SERVER_ERROR, "Unreadable answer: ${e.message}", null) }
            }
        }
    }

    private fun callback(call: () -> Unit) {
        if (!closed) call()
    }

    private fun state(state: AvasState) = callback { delegate.avasStateChanged(state) }

    private fun sessionPost(path: String, body: JSONObject): JSONObject {
        val base = baseUrl ?: throw ServerError(ErrorCode.INVALID_CONFIGURATION, "No session started", null)
        return post(base, path, body.put("sessionId", sessionId))
    }

    private fun post(base: String, path: String, body: JSONObject): JSONObject {
        val connection = URL("$base/v11/session/$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            val answer = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (status >= 400) {
                val code = answer.optString("errorCode").let { name ->
                    ErrorCode.values().firstOrNull { it.name == name } ?: ErrorCode.UNKNOWN
                }
                throw ServerError(code, answer.optString("message", "HTTP $status"), answer.optStringOrNull("url"))
            }
            return answer
        } finally {
            connection.disconnect()
        }
    }

    private fun resultUrls(array: JSONArray?): List<ResultUrl> =
        (0 until (array?.length() ?: 0)).map { i ->
            val entry = array!!.getJSONObject(i)
            ResultUrl(AuthenticationResult.valueOf(entry.getString("authenticationResult")), entry.optStringOrNull("url"))
        }

    private fun JSONObject.optStringOrNull(name: String): String? = if (isNull(name)) null else optString(name)
}

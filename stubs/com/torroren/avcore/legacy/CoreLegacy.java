// Stand-in for the vendor's legacy scanning core (not served by any registry): reads the 2D code in the frames it is
// given (FrameCodeReader, ZXing) and has a label id authenticated by the label server (stubs/server/LabelRoutes.java).
package com.torroren.avcore.legacy;

import com.torroren.avcore.FrameCodeReader;
import com.torroren.avcore.dtos.AuthenticationResult;
import com.torroren.avcore.legacy.dtos.StateLegacy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class CoreLegacy {

    /** How the raw payload of a standard 2D code is held. */
    public enum CodeRawType {
        TEXT
    }

    public enum FrameEncoding {
        NV21
    }

    /** Part of the frame to read, as fractions of its width and height. */
    public static class Viewport {
        public float x;
        public float y;
        public float width;
        public float height;

        public Viewport() {
        }
    }

    private static final int HTTP_UPGRADE_REQUIRED = 426;

    // The native core is one per process: these hold what its static getters report.
    private static String installId;
    private static String sessionId;
    private static String incidentConfiguration = "";
    private static String errorLog = "";
    private static final Map<String, String> telemetry = Collections.synchronizedMap(new LinkedHashMap<>());

    private final ICoreDelegateLegacy delegate;
    private final ICoreCameraDelegateLegacy cameraDelegate;
    private final String apiKey;
    private final String sdkVersion;
    private final List<String> endpoints;
    private final long usabilityId;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private volatile StateLegacy state;
    private volatile boolean running;
    private volatile boolean frameInWork;

    private String slid;
    private CodeRawType codeRawType;
    private String codeRawText;
    private AuthenticationResult authenticationResult;
    private String campaignUrl;
    private String resultUrl;
    private List<String> incidentSections = Collections.emptyList();

    /**
     * @param settingsJson what the core last gave to {@link ICoreDelegateLegacy#writeSettings}, or null
     * @param labelType    GENERIC, Q_TAG (round label, usability id 1) or D_TAG (shield label, usability id 2)
     * @param sdkVersion   the host SDK's version, told to the server, which asks an outdated one to update
     */
    public CoreLegacy(String settingsJson, String apiKey, List<String> endpoints, String labelType, String sdkVersion,
                      ICoreDelegateLegacy delegate, ICoreCameraDelegateLegacy cameraDelegate) {
        this.delegate = delegate;
        this.cameraDelegate = cameraDelegate;
        this.apiKey = apiKey;
        this.sdkVersion = sdkVersion;
        this.endpoints = new ArrayList<>(endpoints);
        this.usabilityId = "D_TAG".equals(labelType) ? 2 : 1;
        String storedInstallId = null;
        if (settingsJson != null) {
            try {
                storedInstallId = new JSONObject(settingsJson).optString("installId", null);
            } catch (JSONException e) {
                storedInstallId = null;
            }
        }
        installId = storedInstallId;
    }

    /** Opens a session on the first endpoint that answers, then looks for a label. */
    public void start() {
        running = true;
        worker.execute(() -> {
            if (installId == null) {
                installId = UUID.randomUUID().toString();
                try {
                    delegate.writeSettings(new JSONObject().put("installId", installId).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            try {
                JSONObject body = new JSONObject().put("installId", installId).put("telemetry", new JSONObject(new LinkedHashMap<>(telemetry)));
                JSONObject session = request("POST", "legacy/sessions", body.toString());
                if (session == null) {
                    return;
                }
                sessionId = session.getString("sessionId");
                enter(StateLegacy.FindingLabel);
            } catch (JSONException e) {
                fail("Bad session answer: " + e.getMessage());
            }
        });
    }

    /** Ends the session; a frame or request in work finishes without reporting. */
    public void stop() {
        running = false;
        state = null;
        worker.shutdown();
    }

    /** Reads the 2D code in the viewport of the frame; frames that come while one is read are dropped. */
    public void postFrame(FrameEncoding encoding, byte[] data, int width, int height, Viewport viewport, boolean torchOn) {
        if (!running || state != StateLegacy.FindingLabel || frameInWork) {
            return;
        }
        int left = clamp(Math.round(viewport.x * width), width);
        int top = clamp(Math.round(viewport.y * height), height);
        int cropWidth = clamp(Math.round(viewport.width * width), width - left);
        int cropHeight = clamp(Math.round(viewport.height * height), height - top);
        byte[] luminance = new byte[cropWidth * cropHeight];
        for (int row = 0; row < cropHeight; row++) {
            System.arraycopy(data, (top + row) * width + left, luminance, row * cropWidth, cropWidth);
        }
        frameInWork = true;
        try {
            worker.execute(() -> {
                try {
                    readFrame(luminance, cropWidth, cropHeight);
                } finally {
                    frameInWork = false;
                }
            });
        } catch (RejectedExecutionException e) {
            // stopped meanwhile: the frame is dropped
            frameInWork = false;
        }
    }

    private void readFrame(byte[] luminance, int width, int height) {
        if (!running || state != StateLegacy.FindingLabel) {
            return;
        }
        String text = FrameCodeReader.read(luminance, 0, width, height);
        if (text == null) {
            long sum = 0;
            for (byte b : luminance) {
                sum += b & 0xff;
            }
            // brighter than mid-grey asks for less exposure, darker for more
            if (luminance.length > 0) {
                cameraDelegate.setExposure((sum / (double) luminance.length - 128) / 128);
            }
            return;
        }
        delegate.labelDetected();
        String labelId = FrameCodeReader.labelId(text);
        if (labelId == null) {
            slid = null;
            codeRawType = CodeRawType.TEXT;
            codeRawText = text;
            authenticationResult = AuthenticationResult.STANDARD_2D_CODE;
            campaignUrl = null;
            resultUrl = null;
            incidentSections = Collections.emptyList();
            incidentConfiguration = "";
            enter(StateLegacy.Authenticating);
            enter(StateLegacy.AuthenticationCompleted);
            return;
        }
        delegate.setUsabilityId(usabilityId);
        try {
            JSONObject label = request("GET", "legacy/labels/" + labelId + "?session="
                    + URLEncoder.encode(sessionId, "UTF-8"), null);
            if (label == null) {
                return;
            }
            slid = labelId;
            codeRawType = null;
            codeRawText = null;
            authenticationResult = AuthenticationResult.valueOf(label.getString("result"));
            campaignUrl = label.isNull("campaignUrl") ? null : label.getString("campaignUrl");
            resultUrl = label.isNull("resultUrl") ? null : label.getString("resultUrl");
            JSONArray sections = label.getJSONArray("incidentSections");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < sections.length(); i++) {
                names.add(sections.getString(i));
            }
            incidentSections = names;
            incidentConfiguration = names.isEmpty() ? "" : new JSONObject().put("incident", sections).toString();
            enter(StateLegacy.Authenticating);
            enter(StateLegacy.AuthenticationCompleted);
        } catch (JSONException | IOException | IllegalArgumentException e) {
            fail("Bad label answer: " + e.getMessage());
        }
    }

    /**
     * Sends the request to each endpoint in turn until one answers. Null when none answered (NetworkError),
     * the server asks for a newer app (UpdateRequired) or refused the request (Error).
     */
    private JSONObject request(String method, String path, String body) throws JSONException {
        busy(true);
        try {
            for (String endpoint : endpoints) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(endpoint + path).openConnection();
                    connection.setRequestMethod(method);
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("X-Api-Key", apiKey == null ? "" : apiKey);
                    connection.setRequestProperty("X-Sdk-Version", sdkVersion);
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int status = connection.getResponseCode();
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    String answer = in == null ? "" : readAll(in);
                    if (status == HTTP_UPGRADE_REQUIRED) {
                        enter(StateLegacy.UpdateRequired);
                        return null;
                    }
                    if (status != HttpURLConnection.HTTP_OK) {
                        fail(method + " " + path + ": HTTP " + status + " " + answer);
                        return null;
                    }
                    return new JSONObject(answer);
                } catch (IOException e) {
                    errorLog = endpoint + path + ": " + e;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            enter(StateLegacy.NetworkError);
            return null;
        } finally {
            busy(false);
        }
    }

    /** A stopped core does not report, not even the end of a request that was in work. */
    private void busy(boolean isBusy) {
        if (running) {
            delegate.networkBusyStateChanged(isBusy);
        }
    }

    private void fail(String log) {
        errorLog = log;
        enter(StateLegacy.Error);
    }

    private void enter(StateLegacy newState) {
        if (!running) {
            return;
        }
        state = newState;
        delegate.stateChanged(newState, newState != StateLegacy.NetworkError);
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    public String getSlid() {
        return slid;
    }

    public CodeRawType getCodeRawType() {
        return codeRawType;
    }

    /** A standard code's payload is text; the core keeps no binary payload. */
    public byte[] getCodeRawData() {
        return null;
    }

    public String getCodeRawText() {
        return codeRawText;
    }

    public AuthenticationResult getAuthenticationResult() {
        return authenticationResult;
    }

    public String getCampaignUrl() {
        return campaignUrl;
    }

    public String getResultUrl() {
        return resultUrl;
    }

    /** Names of the incident report sections the server asks for with this label's result. */
    public List<String> getIncidentSections() {
        return incidentSections;
    }

    public static String getInstallID() {
        return installId;
    }

    public static String getSessionID() {
        return sessionId;
    }

    /** The incident config of the last label ({"incident":[sections]}), "" when it has none. */
    public static String getIncidentConfiguration() {
        return incidentConfiguration;
    }

    public static String getErrorLog() {
        return errorLog;
    }

    public static void telemetryValue(String key, String value) {
        telemetry.put(key, String.valueOf(value));
    }

    public static void telemetryEvent(String key) {
        telemetry.put(key, String.valueOf(System.currentTimeMillis()));
    }
}

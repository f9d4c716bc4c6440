/*
 * Wraps at most one running legacy core at a time. start builds and starts a fresh core, stop ends
 * it and drops it, and frames and result reads go to whichever core is current. Without a core,
 * the reads return null, ERROR or an empty list instead of failing. mapScanResult reads the
 * current core's authentication result, URLs and incident sections to build an AvScanResult. The
 * static methods pass install and session IDs, incident configuration, error log and telemetry
 * straight to the core class. Only start and stop are synchronized.
 */
package com.torroren.android.sdk.scan.session.legacy;

import android.content.Context;

import com.torroren.android.sdk.commons.settings.AvSdkSettings;
import com.torroren.android.sdk.integration.AvInfo;
import com.torroren.android.sdk.integration.IAvFlowDelegate;
import com.torroren.android.sdk.integration.configs.AvScanConfig;
import com.torroren.android.sdk.integration.dtos.AvScanResult;
import com.torroren.avas.dtos.IncidentSection;
import com.torroren.avcore.dtos.AuthenticationResult;
import com.torroren.avcore.legacy.ICoreCameraDelegateLegacy;
import com.torroren.avcore.legacy.ICoreDelegateLegacy;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * The app's side of the legacy core: starts and stops it with the scan config's API key and the V1.0
 * endpoints, hands it the camera frames and maps what it found into an AvScanResult.
 */
@EBean(scope = EBean.Scope.Singleton)
public class CoreLegacy {

    /**
     * CoreLegacy_.init_ sets this to the application context, and start reads the SDK settings
     * from it.
     */
    @RootContext
    protected Context context;

    /**
     * This is null while no session runs, and each start replaces it.
     */
    private com.torroren.avcore.legacy.CoreLegacy core;

    public Context getContext() {
        return context;
    }

    /**
     * Starts a new core session; a running one is stopped first. The endpoints of the scan config win over the
     * ones stored in the SDK settings.
     */
    public synchronized void start(AvScanConfig scanConfig, ICoreDelegateLegacy delegate, ICoreCameraDelegateLegacy cameraDelegate) {
        // Stopping first means a second start ends the previous core instead of leaving it running
        // unreferenced.
        stop();
        AvSdkSettings settings = new AvSdkSettings(context);
        // A non-null list from the config is used even when it is empty; only a null list falls
        // back to the endpoints in the settings.
        List<String> endpoints = scanConfig.sessionEndpointsV10() != null ? scanConfig.sessionEndpointsV10() : settings.getAvasEndpointsV10();
        core = new com.torroren.avcore.legacy.CoreLegacy(settings.getCoreV6Settings(), scanConfig.apiKey(), endpoints,
                scanConfig.labelType().name(), AvInfo.INSTANCE.version(), delegate, cameraDelegate);
        core.start();
    }

    public synchronized void stop() {
        if (core != null) {
            core.stop();
            core = null;
        }
    }

    public void postFrame(com.torroren.avcore.legacy.CoreLegacy.FrameEncoding encoding, byte[] data, int width, int height,
                          com.torroren.avcore.legacy.CoreLegacy.Viewport viewport, boolean torchOn) {
        // The field is read once, so the null check and the call use the same core even if stop
        // clears the field in between; with no core, the frame is dropped.
        com.torroren.avcore.legacy.CoreLegacy running = core;
        if (running != null) {
            running.postFrame(encoding, data, width, height, viewport, torchOn);
        }
    }

    public static String getInstallID() {
        return com.torroren.avcore.legacy.CoreLegacy.getInstallID();
    }

    public static String getSessionID() {
        return com.torroren.avcore.legacy.CoreLegacy.getSessionID();
    }

    public static String getIncidentConfiguration() {
        return com.torroren.avcore.legacy.CoreLegacy.getIncidentConfiguration();
    }

    public static String getErrorLog() {
        return com.torroren.avcore.legacy.CoreLegacy.getErrorLog();
    }

    public static void telemetryValue(String key, String value) {
        com.torroren.avcore.legacy.CoreLegacy.telemetryValue(key, value);
    }

    public static void telemetryEvent(String key) {
        com.torroren.avcore.legacy.CoreLegacy.telemetryEvent(key);
    }

    /** The incident report sections of the last label, as IncidentSection ordinals. */
    public int[] getIncidentConfig() {
        // Each section becomes its enum ordinal, in the core's order; for example, sections at
        // positions 2 and 0 give {2, 0}. With no core, the array is empty.
        List<IncidentSection> sections = incidentSections();
        int[] config = new int[sections.size()];
        for (int i = 0; i < config.length; i++) {
            config[i] = sections.get(i).ordinal();
        }
        return config;
    }

    public String getSlid() {
        return core != null ? core.getSlid() : null;
    }

    public com.torroren.avcore.legacy.CoreLegacy.CodeRawType getCodeRawType() {
        return core != null ? core.getCodeRawType() : null;
    }

    public byte[] getCodeRawData() {
        return core != null ? core.getCodeRawData() : null;
    }

    public String getCodeRawText() {
        return core != null ? core.getCodeRawText() : null;
    }

    public AvScanResult mapScanResult(String sessionId, String slid, com.torroren.avcore.legacy.CoreLegacy.CodeRawType codeRawType,
                                      byte[] codeRawData, String codeRawText) {
        // A missing core and a missing result both count as ERROR, so the authentic flag below is
        // false in either case.
        AuthenticationResult result = core != null && core.getAuthenticationResult() != null
                ? core.getAuthenticationResult() : AuthenticationResult.ERROR;
        String resultUrl = core != null ? core.getResultUrl() : null;
        String campaignUrl = core != null ? core.getCampaignUrl() : null;
        // A null sessionId becomes "". A present result URL selects the URL action, otherwise
        // STATIC; a present campaign URL selects IN_APP_BROWSER, otherwise SKIP.
        return new AvScanResult(result == AuthenticationResult.AUTHENTIC, sessionId != null ? sessionId : "", slid,
                codeRawType, codeRawData, codeRawText, result, null,
                resultUrl != null ? IAvFlowDelegate.AvScanResultAction.URL : IAvFlowDelegate.AvScanResultAction.STATIC, resultUrl,
                campaignUrl != null ? IAvFlowDelegate.AvScanCampaignAction.IN_APP_BROWSER : IAvFlowDelegate.AvScanCampaignAction.SKIP,
                campaignUrl, incidentSections());
    }

    private List<IncidentSection> incidentSections() {
        List<IncidentSection> sections = new ArrayList<>();
        if (core != null) {
            // IncidentSection.valueOf throws IllegalArgumentException for any name the core
            // reports that is not a constant of that enum.
            for (String name : core.getIncidentSections()) {
                sections.add(IncidentSection.valueOf(name));
            }
        }
        return sections;
    }
}

/*
 * Receives state and event callbacks from the legacy scanning core, records the latest state in a
 * static field, saves identifiers and configuration through AvSdkSettings, and forwards each event
 * to an optional ScanFlowDelegate. Data builds up across states: FindingLabel stores the session
 * id, Authenticating stores the slid and the raw code values, and AuthenticationCompleted combines
 * all of them into a scan result. For that result to be complete, both earlier states must have
 * reached this same instance first. Singleton scope gives the core callbacks and setFlowController
 * one shared object.
 */
package com.torroren.android.sdk.scan.session.legacy;

import com.torroren.android.sdk.commons.settings.AvSdkSettings;
import com.torroren.android.sdk.integration.dtos.AvScanResult;
import com.torroren.android.sdk.scan.result.flow.ScanFlowDelegate;
import com.torroren.avcore.legacy.ICoreDelegateLegacy;
import com.torroren.avcore.legacy.dtos.StateLegacy;

import java.util.Arrays;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class CoreDelegateLegacy implements ICoreDelegateLegacy {
    @Bean
    protected CoreLegacy coreControlLegacy;
    /**
     * Static, so it is shared by every caller. It holds the last state handled by stateChanged and
     * is null until the first state change, which networkBusyStateChanged passes on as it is.
     */
    public static StateLegacy currentCoreState;

    /**
     * These cached values outlive a single callback: sessionID is set on FindingLabel, the next
     * four fields on Authenticating, and AuthenticationCompleted reads them all.
     */
    private String sessionID;
    private String slid;
    private com.torroren.avcore.legacy.CoreLegacy.CodeRawType codeRawType;
    private byte[] codeRawData;
    private String codeRawText;
    /**
     * May be null when no controller is set; every forwarding call checks for that first, so
     * events are then only recorded or saved.
     */
    private ScanFlowDelegate scanFlowDelegateLegacy;

    public ScanFlowDelegate getFlowController() {
        return scanFlowDelegateLegacy;
    }

    public void setFlowController(ScanFlowDelegate flowDelegate) {
        scanFlowDelegateLegacy = flowDelegate;
    }

    @Override
    public void stateChanged(StateLegacy newState, boolean isConnected) {
        // A state without a case below leaves currentCoreState and the cached fields unchanged and
        // notifies no one.
        switch (newState) {
            case FindingLabel: {
                currentCoreState = StateLegacy.FindingLabel;
                new AvSdkSettings(coreControlLegacy.getContext()).setRecentInstallId(CoreLegacy.getInstallID());
                sessionID = CoreLegacy.getSessionID();
                new AvSdkSettings(coreControlLegacy.getContext()).setLegacyRecentSessionId(sessionID);
                // The config array is rendered with Arrays.toString and wrapped in a JSON object;
                // for example, elements a and b produce {"incident":[a, b]}.
                new AvSdkSettings(coreControlLegacy.getContext()).setIncidentReportConfig(String.format("{\"incident\":%s}", Arrays.toString(coreControlLegacy.getIncidentConfig())));
                if(scanFlowDelegateLegacy != null) {
                    scanFlowDelegateLegacy.findingLabel();
                }
                break;
            }
            case Authenticating: {
                currentCoreState = StateLegacy.Authenticating;
                slid = coreControlLegacy.getSlid();
                codeRawType = coreControlLegacy.getCodeRawType();
                codeRawData = coreControlLegacy.getCodeRawData();
                codeRawText = coreControlLegacy.getCodeRawText();
                new AvSdkSettings(coreControlLegacy.getContext()).setRecentSlid(slid);
                String incidentCnf = CoreLegacy.getIncidentConfiguration();

                // Replaces the incident config saved at FindingLabel only when the core returns a
                // non-empty value other than the text "null" in any letter case; otherwise the
                // earlier value stays.
                if (!incidentCnf.isEmpty() && !incidentCnf.equalsIgnoreCase("null")) {
                    new AvSdkSettings(coreControlLegacy.getContext()).setIncidentReportConfig(incidentCnf);
                }

                if(scanFlowDelegateLegacy != null) {
                    scanFlowDelegateLegacy.authenticating(slid);
                }
                break;
            }
            case AuthenticationCompleted: {
                currentCoreState = StateLegacy.AuthenticationCompleted;
                // Built from values cached in earlier states; if FindingLabel or Authenticating
                // never reached this instance, null or stale values from an earlier session are
                // passed.
                final AvScanResult avScanResult = coreControlLegacy.mapScanResult(sessionID, slid, codeRawType, codeRawData, codeRawText);
                if(scanFlowDelegateLegacy != null) {
                    scanFlowDelegateLegacy.authenticationCompleted(avScanResult);
                }
                break;
            }
            case NetworkError: {
                currentCoreState = StateLegacy.NetworkError;
                if(scanFlowDelegateLegacy != null) {
                    scanFlowDelegateLegacy.connectionFailure();
                }
                break;
            }
            case UpdateRequired: {
                currentCoreState = StateLegacy.UpdateRequired;
                if(scanFlowDelegateLegacy != null) {
                    scanFlowDelegateLegacy.showUpdateRequired();
                }
                break;
            }
            case Error: {
                currentCoreState = StateLegacy.Error;
                // The error log is read even when no delegate is set; the delegate gets it with a
                // false flag.
                String errorLogs = CoreLegacy.getErrorLog();
                if(scanFlowDelegateLegacy != null) {
                    scanFlowDelegateLegacy.showUnexpectedError(errorLogs, false);
                }
                break;
            }
        }
    }

    @Override
    public void networkBusyStateChanged(boolean isBusy) {
        if(scanFlowDelegateLegacy != null) {
            // The last recorded state is sent with the busy flag, so the delegate knows which
            // phase the network activity belongs to.
            scanFlowDelegateLegacy.networkBusyStateChanged(isBusy, currentCoreState);
        }
    }

    @Override
    public void writeSettings(String settingsJson) {
        new AvSdkSettings(coreControlLegacy.getContext()).setCoreV6Settings(settingsJson);
    }

    @Override
    public void labelDetected() {
        if(scanFlowDelegateLegacy != null) {
            scanFlowDelegateLegacy.labelDetected();
        }
    }

    @Override
    public void setUsabilityId(long usabilityId) {
        // The id is saved before the delegate is told, so it is already in settings when
        // showUsabilityId runs.
        new AvSdkSettings(coreControlLegacy.getContext()).setSuggestedUsabilityId(usabilityId);
        if(scanFlowDelegateLegacy != null) {
            scanFlowDelegateLegacy.showUsabilityId();
        }
    }
}

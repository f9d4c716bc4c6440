/*
 * Maps an authentication result to the flags and string resource ids a result screen reads.
 * Everything is fixed in init and exposed through private setters. The defaults show retry and
 * details, with no title, message or warning. Each result branch overrides only some of these, and
 * a null or unlisted result keeps all defaults.
 */
package com.torroren.android.sdk.scan.result

import com.torroren.android.elsewedy.R
import com.torroren.avcore.dtos.AuthenticationResult
import java.io.Serializable

class ScanResultState(val authenticationResult: AuthenticationResult?) : Serializable {

    var state: ResultHint = ResultHint.HELP
        private set
    var showRetry = true
        private set
    var titleRes: Int? = null
        private set
    var messageRes: Int? = null
        private set
    var showDetails = true
        private set
    var showWarning = false
        private set

    /**
     * Stays 0 only until init sets it, so readers always see a real resource id.
     */
    var helpRes: Int = 0
        private set

    init {
        when (authenticationResult) {

            AuthenticationResult.AUTHENTIC -> {
                titleRes = R.string.ResultAuthenticTitle
                showDetails = false
                // AUTHENTIC is the only branch that hides retry; counterfeit and the other results
                // keep the default true.
                showRetry = false
                showWarning = false
            }

            AuthenticationResult.COUNTERFEIT -> {
                titleRes = R.string.ResultNonAuthentic
                messageRes = R.string.ResultNonAuthenticMessage
                showDetails = false
                showWarning = true
            }

            // Contradicting evidence and time-out set identical title and message ids and leave
            // retry and details visible.
            AuthenticationResult.CONTRADICTING_EVIDENCE -> {
                titleRes = R.string.ResultCouldNotAuthenticate
                messageRes = R.string.ResultCouldNotAuthenticateMessage
            }

            AuthenticationResult.STANDARD_2D_CODE -> {
                titleRes = R.string.ResultStandardQRCode
                messageRes = R.string.ResultStandardQRCodeMessage
            }

            AuthenticationResult.UNSUPPORTED_LABEL -> {
                titleRes = R.string.ResultUnsupportedLabel
                messageRes = R.string.ResultUnsupportedLabelMsg
                showWarning = true
            }

            AuthenticationResult.TIME_OUT -> {
                titleRes = R.string.ResultCouldNotAuthenticate
                messageRes = R.string.ResultCouldNotAuthenticateMessage
            }

            else -> {
            }
        }

        // state can only be HELP, because the enum has no other constant and nothing in the class
        // reassigns it, so helpRes always ends as ResultHelp.
        when (state) {
            ResultHint.HELP -> helpRes = R.string.ResultHelp
        }
    }

    enum class ResultHint {
        HELP
    }
}

package com.torroren.android.sdk.integration

import com.torroren.android.sdk.integration.dtos.AvScanResult

/**
 * Requests of the result and campaign screens that the host activity answers.
 */
interface IAvCampaignDelegate {

    fun avContactUsRequest()

    /**
     * The help / guide screen.
     */
    fun avGuideRequest()

    /**
     * The incident report for [avScanResult].
     */
    fun avIncidentRequest(avScanResult: AvScanResult)
}

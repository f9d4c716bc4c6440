package com.torroren.android.sdk.scan.session

/**
 * The camera's capture state that travels with a frame; serialised to JSON for the Core.
 */
interface CaptureInfo

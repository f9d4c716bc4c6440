package com.torroren.android.sdk.scan.session

/**
 * How far the detected label is from the camera, as rated by the Core ("distance_rating").
 */
enum class DistanceRating {
    TOO_FAR_AWAY,
    TOO_CLOSE,
    PERFECT
}

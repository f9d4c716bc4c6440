package com.torroren.android.sdk.scan.v

/**
 * How a reference rectangle is fitted into a view: keeping its aspect ratio, or stretched to fill it.
 */
enum class ScanMode {
    AspectFit,
    Stretch
}

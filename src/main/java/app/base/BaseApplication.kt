package app.base

import android.app.Application

/**
 * Base of the app's Application. It runs before App registers the configs in SdkConfigs, so it
 * reads none of them.
 */
open class BaseApplication : Application()

package com.galvalia.stk

import android.app.Application
import com.galvalia.stk.util.I18n

/** Application object — owns the [AppContainer] for the process lifetime. */
class KaidanApp : Application() {
    /**
     * Assigned only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Set up localisation before the container is built.
        I18n.init(this)
        container = AppContainer(this)
    }
}

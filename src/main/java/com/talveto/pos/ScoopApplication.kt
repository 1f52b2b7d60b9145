package com.talveto.pos

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.talveto.pos.owner.ClientDiagnostics
import com.talveto.pos.security.OwnerAccess
import dagger.hilt.android.internal.managers.ApplicationComponentManager
import dagger.hilt.android.internal.modules.ApplicationContextModule
import dagger.hilt.internal.GeneratedComponentManagerHolder
import javax.inject.Inject

/**
 * The application: builds the Dagger component from ScoopApplication_HiltComponents, injects
 * itself, records crashes for the owner's diagnostics, and locks the owner session whenever the
 * app is left (no activity started any more).
 */
class ScoopApplication : Application(), GeneratedComponentManagerHolder {
    @Inject
    lateinit var ownerAccess: OwnerAccess

    // Dagger writes DaggerScoopApplication_HiltComponents_SingletonC from the Java component after
    // the Kotlin sources compile, so it is reached by name.
    private val componentManager = ApplicationComponentManager {
        val builder = Class.forName("com.talveto.pos.DaggerScoopApplication_HiltComponents_SingletonC").getMethod("builder").invoke(null)!!
        builder.javaClass.getMethod("applicationContextModule", ApplicationContextModule::class.java).invoke(builder, ApplicationContextModule(this))
        builder.javaClass.getMethod("build").invoke(builder)
    }

    override fun componentManager(): ApplicationComponentManager = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override fun onCreate() {
        (generatedComponent() as ScoopApplication_GeneratedInjector).injectScoopApplication(this)
        super.onCreate()
        ClientDiagnostics.install(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            private var started = 0
            override fun onActivityStarted(activity: Activity) { started++ }
            override fun onActivityStopped(activity: Activity) { if (--started == 0) ownerAccess.lock() }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }
}

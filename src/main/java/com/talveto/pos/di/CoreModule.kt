/*
 * Binds Clock to SystemClock and DispatcherProvider to DefaultDispatcherProvider in the singleton
 * component, and provides the shared appJson, so an injected Json has the same settings as code
 * using appJson directly.
 */
package com.talveto.pos.di

import com.talveto.pos.core.Clock
import com.talveto.pos.core.DefaultDispatcherProvider
import com.talveto.pos.core.DispatcherProvider
import com.talveto.pos.core.SystemClock
import com.talveto.pos.core.appJson
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.serialization.json.Json

@Module
@InstallIn(SingletonComponent::class)
abstract class CoreModule {
    @Binds
    abstract fun bindClock(clock: SystemClock): Clock

    @Binds
    abstract fun bindDispatchers(dispatchers: DefaultDispatcherProvider): DispatcherProvider

    companion object {
        @Provides
        @Singleton
        fun provideJson(): Json = appJson
    }
}

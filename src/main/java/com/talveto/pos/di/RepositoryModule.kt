/*
 * Tells Hilt which class answers each repository interface: OrderRepository gets
 * OrderRepositoryImpl, SettingsRepository gets SettingsRepositoryImpl and CatalogRepository gets
 * ProductCatalog, each built through its own injectable constructor and in whatever scope it
 * declares.
 */
package com.talveto.pos.di

import com.talveto.pos.data.catalog.ProductCatalog
import com.talveto.pos.data.repository.OrderRepositoryImpl
import com.talveto.pos.data.repository.SettingsRepositoryImpl
import com.talveto.pos.domain.repository.CatalogRepository
import com.talveto.pos.domain.repository.OrderRepository
import com.talveto.pos.domain.repository.SettingsRepository
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class RepositoryModule {
    @Binds
    abstract fun bindOrders(impl: OrderRepositoryImpl): OrderRepository

    @Binds
    abstract fun bindSettings(impl: SettingsRepositoryImpl): SettingsRepository

    @Binds
    abstract fun bindCatalog(impl: ProductCatalog): CatalogRepository
}

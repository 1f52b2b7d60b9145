/*
 * Builds an OwnerSync for Dagger from five dependencies: context, orders, catalog, settings and
 * access. create() only stores the providers, so nothing is resolved until get(). Each get() call
 * pulls one value from every provider in constructor order and passes them to newInstance. Whether
 * callers share one OwnerSync therefore depends on how those providers are scoped, not on this
 * class. newInstance builds directly from objects the caller already holds.
 */
package com.talveto.pos.owner;

import android.content.Context;

import com.talveto.pos.domain.repository.CatalogRepository;
import com.talveto.pos.domain.repository.OrderRepository;
import com.talveto.pos.domain.repository.SettingsRepository;
import com.talveto.pos.security.OwnerAccess;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OwnerSync_Factory implements Factory<OwnerSync> {
  private final Provider<Context> contextProvider;

  private final Provider<OrderRepository> ordersProvider;

  private final Provider<CatalogRepository> catalogProvider;

  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<OwnerAccess> accessProvider;

  public OwnerSync_Factory(Provider<Context> contextProvider,
      Provider<OrderRepository> ordersProvider, Provider<CatalogRepository> catalogProvider,
      Provider<SettingsRepository> settingsProvider, Provider<OwnerAccess> accessProvider) {
    this.contextProvider = contextProvider;
    this.ordersProvider = ordersProvider;
    this.catalogProvider = catalogProvider;
    this.settingsProvider = settingsProvider;
    this.accessProvider = accessProvider;
  }

  @Override
  public OwnerSync get() {
    // Providers are resolved left to right here, so a provider that throws stops construction
    // before OwnerSync's constructor runs and before the later providers are asked.
    return newInstance(contextProvider.get(), ordersProvider.get(), catalogProvider.get(), settingsProvider.get(), accessProvider.get());
  }

  public static OwnerSync_Factory create(Provider<Context> contextProvider,
      Provider<OrderRepository> ordersProvider, Provider<CatalogRepository> catalogProvider,
      Provider<SettingsRepository> settingsProvider, Provider<OwnerAccess> accessProvider) {
    return new OwnerSync_Factory(contextProvider, ordersProvider, catalogProvider, settingsProvider, accessProvider);
  }

  public static OwnerSync newInstance(Context context, OrderRepository orders,
      CatalogRepository catalog, SettingsRepository settings, OwnerAccess access) {
    return new OwnerSync(context, orders, catalog, settings, access);
  }
}

/*
 * Builds a TradingViewModel for Dagger from three providers: an OrderRepository, a
 * CatalogRepository and an OwnerSync. The create method wraps the providers in a factory, while
 * newInstance takes dependencies that are already resolved. The OwnerSync comes through the same
 * kind of provider that OwnerSyncViewModel_Factory uses, so the two view models share one instance
 * only if that binding is scoped.
 */
package com.talveto.pos.presentation.reports;

import com.talveto.pos.domain.repository.CatalogRepository;
import com.talveto.pos.domain.repository.OrderRepository;
import com.talveto.pos.owner.OwnerSync;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TradingViewModel_Factory implements Factory<TradingViewModel> {
  private final Provider<OrderRepository> repositoryProvider;

  private final Provider<CatalogRepository> catalogProvider;

  private final Provider<OwnerSync> syncProvider;

  public TradingViewModel_Factory(Provider<OrderRepository> repositoryProvider,
      Provider<CatalogRepository> catalogProvider, Provider<OwnerSync> syncProvider) {
    this.repositoryProvider = repositoryProvider;
    this.catalogProvider = catalogProvider;
    this.syncProvider = syncProvider;
  }

  @Override
  public TradingViewModel get() {
    // Resolves the order repository, catalog and sync in that order. Each call builds a new view
    // model from them.
    return newInstance(repositoryProvider.get(), catalogProvider.get(), syncProvider.get());
  }

  public static TradingViewModel_Factory create(Provider<OrderRepository> repositoryProvider,
      Provider<CatalogRepository> catalogProvider, Provider<OwnerSync> syncProvider) {
    return new TradingViewModel_Factory(repositoryProvider, catalogProvider, syncProvider);
  }

  public static TradingViewModel newInstance(OrderRepository repository,
      CatalogRepository catalog, OwnerSync sync) {
    return new TradingViewModel(repository, catalog, sync);
  }
}

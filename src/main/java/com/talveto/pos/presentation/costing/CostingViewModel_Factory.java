/*
 * Builds a CostingViewModel from a catalog repository and an OwnerSync. get() resolves both held
 * providers and passes them to newInstance(), which calls the constructor in the same order.
 * create() builds the same factory as the public constructor.
 */
package com.talveto.pos.presentation.costing;

import com.talveto.pos.domain.repository.CatalogRepository;
import com.talveto.pos.owner.OwnerSync;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CostingViewModel_Factory implements Factory<CostingViewModel> {
  // Both providers are kept unresolved so that nothing is fetched until a view model is requested.
  private final Provider<CatalogRepository> catalogProvider;

  private final Provider<OwnerSync> ownerSyncProvider;

  public CostingViewModel_Factory(Provider<CatalogRepository> catalogProvider,
      Provider<OwnerSync> ownerSyncProvider) {
    this.catalogProvider = catalogProvider;
    this.ownerSyncProvider = ownerSyncProvider;
  }

  @Override
  public CostingViewModel get() {
    // Each call resolves both providers again and returns a new view model, with the catalog first
    // and OwnerSync second to match the constructor.
    return newInstance(catalogProvider.get(), ownerSyncProvider.get());
  }

  public static CostingViewModel_Factory create(Provider<CatalogRepository> catalogProvider,
      Provider<OwnerSync> ownerSyncProvider) {
    return new CostingViewModel_Factory(catalogProvider, ownerSyncProvider);
  }

  public static CostingViewModel newInstance(CatalogRepository catalog, OwnerSync ownerSync) {
    return new CostingViewModel(catalog, ownerSync);
  }
}

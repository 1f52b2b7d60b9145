/*
 * Builds a MenuManagerViewModel for Dagger from two providers, one for CatalogRepository and one
 * for SettingsRepository. The static create method wraps the providers in a factory, while
 * newInstance builds the view model from dependencies the caller already has.
 */
package com.talveto.pos.presentation.menu;

import com.talveto.pos.domain.repository.CatalogRepository;
import com.talveto.pos.domain.repository.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MenuManagerViewModel_Factory implements Factory<MenuManagerViewModel> {
  private final Provider<CatalogRepository> catalogProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public MenuManagerViewModel_Factory(Provider<CatalogRepository> catalogProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.catalogProvider = catalogProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  @Override
  public MenuManagerViewModel get() {
    // Each call asks both providers again, in order: catalog first, then settings. Whether the
    // repositories are shared or fresh depends on how their providers are scoped.
    return newInstance(catalogProvider.get(), settingsRepositoryProvider.get());
  }

  public static MenuManagerViewModel_Factory create(Provider<CatalogRepository> catalogProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new MenuManagerViewModel_Factory(catalogProvider, settingsRepositoryProvider);
  }

  public static MenuManagerViewModel newInstance(CatalogRepository catalog,
      SettingsRepository settingsRepository) {
    return new MenuManagerViewModel(catalog, settingsRepository);
  }
}

/*
 * Builds SetupViewModel instances for dependency injection. The container hands eight Provider
 * objects to create or to the constructor, which stores them in final fields. Each get call then
 * pulls one value from every provider and passes them to newInstance in a fixed order, and
 * newInstance calls the SetupViewModel constructor. Because the fields never change, one factory
 * can serve any number of get calls. newInstance is static and takes plain values, so a caller
 * that already holds all eight dependencies can skip the providers.
 */
package com.talveto.pos.presentation.setup;

import com.talveto.pos.data.backup.BackupManager;
import com.talveto.pos.domain.repository.CatalogRepository;
import com.talveto.pos.domain.repository.SettingsRepository;
import com.talveto.pos.network.PosCoordinator;
import com.talveto.pos.printer.PrinterManager;
import com.talveto.pos.security.OwnerAccess;
import com.talveto.pos.security.TabletTls;
import com.talveto.pos.service.PosServiceController;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SetupViewModel_Factory implements Factory<SetupViewModel> {
  /**
   * The Provider fields are read only inside get, so no dependency is resolved when the factory is
   * built, only when a SetupViewModel is requested.
   */
  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<OwnerAccess> accessProvider;

  private final Provider<PosCoordinator> coordinatorProvider;

  private final Provider<PrinterManager> printerManagerProvider;

  private final Provider<PosServiceController> serviceControllerProvider;

  private final Provider<CatalogRepository> catalogProvider;

  private final Provider<BackupManager> backupManagerProvider;

  private final Provider<TabletTls> tlsProvider;

  public SetupViewModel_Factory(Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<OwnerAccess> accessProvider, Provider<PosCoordinator> coordinatorProvider,
      Provider<PrinterManager> printerManagerProvider,
      Provider<PosServiceController> serviceControllerProvider,
      Provider<CatalogRepository> catalogProvider, Provider<BackupManager> backupManagerProvider,
      Provider<TabletTls> tlsProvider) {
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.accessProvider = accessProvider;
    this.coordinatorProvider = coordinatorProvider;
    this.printerManagerProvider = printerManagerProvider;
    this.serviceControllerProvider = serviceControllerProvider;
    this.catalogProvider = catalogProvider;
    this.backupManagerProvider = backupManagerProvider;
    this.tlsProvider = tlsProvider;
  }

  @Override
  public SetupViewModel get() {
    // Providers are queried left to right, so the settings repository is resolved first and the
    // TLS object last. An exception from any provider ends the call before a view model exists.
    return newInstance(settingsRepositoryProvider.get(), accessProvider.get(), coordinatorProvider.get(), printerManagerProvider.get(), serviceControllerProvider.get(), catalogProvider.get(), backupManagerProvider.get(), tlsProvider.get());
  }

  public static SetupViewModel_Factory create(
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<OwnerAccess> accessProvider, Provider<PosCoordinator> coordinatorProvider,
      Provider<PrinterManager> printerManagerProvider,
      Provider<PosServiceController> serviceControllerProvider,
      Provider<CatalogRepository> catalogProvider, Provider<BackupManager> backupManagerProvider,
      Provider<TabletTls> tlsProvider) {
    // Static entry point that does the same as the constructor: it only passes the eight providers
    // through unchanged.
    return new SetupViewModel_Factory(settingsRepositoryProvider, accessProvider, coordinatorProvider, printerManagerProvider, serviceControllerProvider, catalogProvider, backupManagerProvider, tlsProvider);
  }

  public static SetupViewModel newInstance(SettingsRepository settingsRepository,
      OwnerAccess access, PosCoordinator coordinator, PrinterManager printerManager,
      PosServiceController serviceController, CatalogRepository catalog,
      BackupManager backupManager, TabletTls tls) {
    return new SetupViewModel(settingsRepository, access, coordinator, printerManager, serviceController, catalog, backupManager, tls);
  }
}

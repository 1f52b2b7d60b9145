/*
 * Assembles CashierViewModel from nine dependencies: the catalog and settings repositories, four
 * order use cases (create, advance status, cancel, observe active), the printer manager, the
 * PosCoordinator and OwnerSync. The constructor and create() only store providers, so nothing is
 * resolved until get(). get() pulls one value from each provider and passes them to newInstance in
 * the order CashierViewModel's constructor declares them. OwnerSync is also injected into
 * MainActivity, and the two share one instance only if its provider is scoped that way.
 */
package com.talveto.pos.presentation.cashier;

import com.talveto.pos.domain.repository.CatalogRepository;
import com.talveto.pos.domain.repository.SettingsRepository;
import com.talveto.pos.domain.usecase.AdvanceOrderStatusUseCase;
import com.talveto.pos.domain.usecase.CancelOrderUseCase;
import com.talveto.pos.domain.usecase.CreateOrderUseCase;
import com.talveto.pos.domain.usecase.ObserveActiveOrdersUseCase;
import com.talveto.pos.network.PosCoordinator;
import com.talveto.pos.owner.OwnerSync;
import com.talveto.pos.printer.PrinterManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CashierViewModel_Factory implements Factory<CashierViewModel> {
  /**
   * Every provider field is final and set once by the constructor. A null provider is not checked
   * here and would only fail with a NullPointerException when get() calls it.
   */
  private final Provider<CatalogRepository> catalogProvider;

  private final Provider<CreateOrderUseCase> createOrderProvider;

  private final Provider<AdvanceOrderStatusUseCase> advanceStatusProvider;

  private final Provider<CancelOrderUseCase> cancelOrderProvider;

  private final Provider<ObserveActiveOrdersUseCase> observeActiveOrdersProvider;

  private final Provider<PrinterManager> printerManagerProvider;

  private final Provider<PosCoordinator> coordinatorProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<OwnerSync> ownerSyncProvider;

  public CashierViewModel_Factory(Provider<CatalogRepository> catalogProvider,
      Provider<CreateOrderUseCase> createOrderProvider,
      Provider<AdvanceOrderStatusUseCase> advanceStatusProvider,
      Provider<CancelOrderUseCase> cancelOrderProvider,
      Provider<ObserveActiveOrdersUseCase> observeActiveOrdersProvider,
      Provider<PrinterManager> printerManagerProvider, Provider<PosCoordinator> coordinatorProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<OwnerSync> ownerSyncProvider) {
    this.catalogProvider = catalogProvider;
    this.createOrderProvider = createOrderProvider;
    this.advanceStatusProvider = advanceStatusProvider;
    this.cancelOrderProvider = cancelOrderProvider;
    this.observeActiveOrdersProvider = observeActiveOrdersProvider;
    this.printerManagerProvider = printerManagerProvider;
    this.coordinatorProvider = coordinatorProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.ownerSyncProvider = ownerSyncProvider;
  }

  @Override
  public CashierViewModel get() {
    // Each parameter has a distinct type, so a swapped argument would not compile. The order still
    // matters at run time: providers are resolved left to right, and one that throws stops every
    // provider after it from running.
    return newInstance(catalogProvider.get(), createOrderProvider.get(), advanceStatusProvider.get(), cancelOrderProvider.get(), observeActiveOrdersProvider.get(), printerManagerProvider.get(), coordinatorProvider.get(), settingsRepositoryProvider.get(), ownerSyncProvider.get());
  }

  public static CashierViewModel_Factory create(Provider<CatalogRepository> catalogProvider,
      Provider<CreateOrderUseCase> createOrderProvider,
      Provider<AdvanceOrderStatusUseCase> advanceStatusProvider,
      Provider<CancelOrderUseCase> cancelOrderProvider,
      Provider<ObserveActiveOrdersUseCase> observeActiveOrdersProvider,
      Provider<PrinterManager> printerManagerProvider, Provider<PosCoordinator> coordinatorProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<OwnerSync> ownerSyncProvider) {
    return new CashierViewModel_Factory(catalogProvider, createOrderProvider, advanceStatusProvider, cancelOrderProvider, observeActiveOrdersProvider, printerManagerProvider, coordinatorProvider, settingsRepositoryProvider, ownerSyncProvider);
  }

  /**
   * Builds the view model straight from nine objects the caller already holds, bypassing the
   * providers and any scoping they apply.
   */
  public static CashierViewModel newInstance(CatalogRepository catalog,
      CreateOrderUseCase createOrder, AdvanceOrderStatusUseCase advanceStatus,
      CancelOrderUseCase cancelOrder, ObserveActiveOrdersUseCase observeActiveOrders,
      PrinterManager printerManager, PosCoordinator coordinator,
      SettingsRepository settingsRepository, OwnerSync ownerSync) {
    return new CashierViewModel(catalog, createOrder, advanceStatus, cancelOrder, observeActiveOrders, printerManager, coordinator, settingsRepository, ownerSync);
  }
}

/*
 * Builds a KitchenViewModel from nine dependencies: six order use cases (observing preparing,
 * ready and recent orders, and advancing, setting or cancelling an order status) plus a network
 * client, a coordinator and the settings repository. The factory keeps one provider per dependency
 * and resolves all nine in get(), then passes them to newInstance(), which calls the constructor
 * in the same order. create() and the public constructor produce the same factory.
 */
package com.talveto.pos.presentation.kitchen;

import com.talveto.pos.domain.repository.SettingsRepository;
import com.talveto.pos.domain.usecase.AdvanceOrderStatusUseCase;
import com.talveto.pos.domain.usecase.CancelOrderUseCase;
import com.talveto.pos.domain.usecase.ObservePreparingOrdersUseCase;
import com.talveto.pos.domain.usecase.ObserveReadyOrdersUseCase;
import com.talveto.pos.domain.usecase.ObserveRecentOrdersUseCase;
import com.talveto.pos.domain.usecase.SetOrderStatusUseCase;
import com.talveto.pos.network.PosCoordinator;
import com.talveto.pos.network.client.PosClient;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class KitchenViewModel_Factory implements Factory<KitchenViewModel> {
  // The providers stay unresolved until get() runs, so building the factory fetches none of the
  // nine dependencies.
  private final Provider<ObservePreparingOrdersUseCase> observePreparingProvider;

  private final Provider<ObserveReadyOrdersUseCase> observeReadyProvider;

  private final Provider<ObserveRecentOrdersUseCase> observeRecentProvider;

  private final Provider<AdvanceOrderStatusUseCase> advanceStatusProvider;

  private final Provider<SetOrderStatusUseCase> setStatusProvider;

  private final Provider<CancelOrderUseCase> cancelOrderProvider;

  private final Provider<PosClient> clientProvider;

  private final Provider<PosCoordinator> coordinatorProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public KitchenViewModel_Factory(Provider<ObservePreparingOrdersUseCase> observePreparingProvider,
      Provider<ObserveReadyOrdersUseCase> observeReadyProvider,
      Provider<ObserveRecentOrdersUseCase> observeRecentProvider,
      Provider<AdvanceOrderStatusUseCase> advanceStatusProvider,
      Provider<SetOrderStatusUseCase> setStatusProvider,
      Provider<CancelOrderUseCase> cancelOrderProvider, Provider<PosClient> clientProvider,
      Provider<PosCoordinator> coordinatorProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    // Each field takes its matching parameter, in the same order that create() and newInstance()
    // use.
    this.observePreparingProvider = observePreparingProvider;
    this.observeReadyProvider = observeReadyProvider;
    this.observeRecentProvider = observeRecentProvider;
    this.advanceStatusProvider = advanceStatusProvider;
    this.setStatusProvider = setStatusProvider;
    this.cancelOrderProvider = cancelOrderProvider;
    this.clientProvider = clientProvider;
    this.coordinatorProvider = coordinatorProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  @Override
  public KitchenViewModel get() {
    // All nine providers are resolved on every call, so each call yields a new view model. Because
    // every argument has a distinct type, passing them in the wrong order fails to compile instead
    // of silently mixing up dependencies.
    return newInstance(observePreparingProvider.get(), observeReadyProvider.get(),
        observeRecentProvider.get(), advanceStatusProvider.get(), setStatusProvider.get(), cancelOrderProvider.get(), clientProvider.get(), coordinatorProvider.get(), settingsRepositoryProvider.get());
  }

  public static KitchenViewModel_Factory create(
      Provider<ObservePreparingOrdersUseCase> observePreparingProvider,
      Provider<ObserveReadyOrdersUseCase> observeReadyProvider,
      Provider<ObserveRecentOrdersUseCase> observeRecentProvider,
      Provider<AdvanceOrderStatusUseCase> advanceStatusProvider,
      Provider<SetOrderStatusUseCase> setStatusProvider,
      Provider<CancelOrderUseCase> cancelOrderProvider, Provider<PosClient> clientProvider,
      Provider<PosCoordinator> coordinatorProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    // A new factory is returned on each call rather than a shared instance.
    return new KitchenViewModel_Factory(observePreparingProvider, observeReadyProvider, observeRecentProvider, advanceStatusProvider, setStatusProvider, cancelOrderProvider, clientProvider, coordinatorProvider, settingsRepositoryProvider);
  }

  public static KitchenViewModel newInstance(ObservePreparingOrdersUseCase observePreparing,
      ObserveReadyOrdersUseCase observeReady, ObserveRecentOrdersUseCase observeRecent,
      AdvanceOrderStatusUseCase advanceStatus, SetOrderStatusUseCase setStatus,
      CancelOrderUseCase cancelOrder, PosClient client, PosCoordinator coordinator,
      SettingsRepository settingsRepository) {
    // Adding a constructor dependency to KitchenViewModel means adding it here and in get(),
    // create(), the constructor and a new provider field, keeping the same position throughout.
    return new KitchenViewModel(observePreparing, observeReady, observeRecent, advanceStatus, setStatus, cancelOrder, client, coordinator, settingsRepository);
  }
}

/*
 * Builds a PaymentsViewModel for Dagger from an OrderRepository provider and a SettingsRepository
 * provider. The create method wraps the providers in a factory, while newInstance takes
 * repositories that are already resolved.
 */
package com.talveto.pos.presentation.payments;

import com.talveto.pos.domain.repository.OrderRepository;
import com.talveto.pos.domain.repository.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PaymentsViewModel_Factory implements Factory<PaymentsViewModel> {
  private final Provider<OrderRepository> ordersProvider;

  private final Provider<SettingsRepository> settingsProvider;

  public PaymentsViewModel_Factory(Provider<OrderRepository> ordersProvider,
      Provider<SettingsRepository> settingsProvider) {
    this.ordersProvider = ordersProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public PaymentsViewModel get() {
    // Orders are fetched before settings, and a new view model is made on each call. Scoping
    // decides whether the repositories are shared.
    return newInstance(ordersProvider.get(), settingsProvider.get());
  }

  public static PaymentsViewModel_Factory create(Provider<OrderRepository> ordersProvider,
      Provider<SettingsRepository> settingsProvider) {
    return new PaymentsViewModel_Factory(ordersProvider, settingsProvider);
  }

  public static PaymentsViewModel newInstance(OrderRepository orders,
      SettingsRepository settings) {
    return new PaymentsViewModel(orders, settings);
  }
}

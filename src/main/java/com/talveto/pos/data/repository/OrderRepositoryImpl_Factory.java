/*
 * Builds an OrderRepositoryImpl from six providers: an order DAO, a clock, a dispatcher provider,
 * the database, the settings repository and the owner-access check. get() resolves every provider
 * each time it is called and hands the results to newInstance(), which calls the repository
 * constructor directly. create() only packages the providers into a new factory. Here the order
 * DAO comes first and the database fourth, unlike the cash-shift factory, so parameter lists
 * cannot be copied between the two.
 */
package com.talveto.pos.data.repository;

import com.talveto.pos.core.Clock;
import com.talveto.pos.core.DispatcherProvider;
import com.talveto.pos.data.local.AppDatabase;
import com.talveto.pos.data.local.dao.OrderDao;
import com.talveto.pos.domain.repository.SettingsRepository;
import com.talveto.pos.security.OwnerAccess;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class OrderRepositoryImpl_Factory implements Factory<OrderRepositoryImpl> {
  private final Provider<OrderDao> orderDaoProvider;

  private final Provider<Clock> clockProvider;

  private final Provider<DispatcherProvider> dispatchersProvider;

  private final Provider<AppDatabase> dbProvider;

  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<OwnerAccess> accessProvider;

  public OrderRepositoryImpl_Factory(Provider<OrderDao> orderDaoProvider,
      Provider<Clock> clockProvider, Provider<DispatcherProvider> dispatchersProvider,
      Provider<AppDatabase> dbProvider, Provider<SettingsRepository> settingsProvider,
      Provider<OwnerAccess> accessProvider) {
    this.orderDaoProvider = orderDaoProvider;
    this.clockProvider = clockProvider;
    this.dispatchersProvider = dispatchersProvider;
    this.dbProvider = dbProvider;
    this.settingsProvider = settingsProvider;
    this.accessProvider = accessProvider;
  }

  @Override
  public OrderRepositoryImpl get() {
    // There are six lookups per call, evaluated left to right. If any provider throws,
    // construction stops before the repository constructor runs, and no partially built repository
    // is returned.
    return newInstance(orderDaoProvider.get(), clockProvider.get(), dispatchersProvider.get(), dbProvider.get(), settingsProvider.get(), accessProvider.get());
  }

  public static OrderRepositoryImpl_Factory create(Provider<OrderDao> orderDaoProvider,
      Provider<Clock> clockProvider, Provider<DispatcherProvider> dispatchersProvider,
      Provider<AppDatabase> dbProvider, Provider<SettingsRepository> settingsProvider,
      Provider<OwnerAccess> accessProvider) {
    return new OrderRepositoryImpl_Factory(orderDaoProvider, clockProvider, dispatchersProvider, dbProvider, settingsProvider, accessProvider);
  }

  // Arguments follow OrderRepositoryImpl's constructor exactly. A new dependency has to be
  // threaded through the field list, the constructor, get(), create() and this method in the same
  // position.
  public static OrderRepositoryImpl newInstance(OrderDao orderDao, Clock clock,
      DispatcherProvider dispatchers, AppDatabase db, SettingsRepository settings,
      OwnerAccess access) {
    return new OrderRepositoryImpl(orderDao, clock, dispatchers, db, settings, access);
  }
}

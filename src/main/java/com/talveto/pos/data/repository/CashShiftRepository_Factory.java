/*
 * Builds a CashShiftRepository from five providers: the database, the settings repository, a
 * clock, a dispatcher provider and the owner-access check. The constructor and create() only store
 * these providers and resolve none of them. get() is the point where every dependency is looked
 * up, each time a repository is requested, and the results go to newInstance(). newInstance() is
 * the plain constructor path for callers that already hold all five objects.
 */
package com.talveto.pos.data.repository;

import com.talveto.pos.core.Clock;
import com.talveto.pos.core.DispatcherProvider;
import com.talveto.pos.data.local.AppDatabase;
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
public final class CashShiftRepository_Factory implements Factory<CashShiftRepository> {
  private final Provider<AppDatabase> dbProvider;

  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<Clock> clockProvider;

  private final Provider<DispatcherProvider> dispatchersProvider;

  private final Provider<OwnerAccess> accessProvider;

  public CashShiftRepository_Factory(Provider<AppDatabase> dbProvider,
      Provider<SettingsRepository> settingsProvider, Provider<Clock> clockProvider,
      Provider<DispatcherProvider> dispatchersProvider, Provider<OwnerAccess> accessProvider) {
    this.dbProvider = dbProvider;
    this.settingsProvider = settingsProvider;
    this.clockProvider = clockProvider;
    this.dispatchersProvider = dispatchersProvider;
    this.accessProvider = accessProvider;
  }

  @Override
  public CashShiftRepository get() {
    // Each call asks every provider once, left to right in constructor order. Whether two
    // repositories share a database or a clock depends on how those providers are bound.
    return newInstance(dbProvider.get(), settingsProvider.get(), clockProvider.get(), dispatchersProvider.get(), accessProvider.get());
  }

  public static CashShiftRepository_Factory create(Provider<AppDatabase> dbProvider,
      Provider<SettingsRepository> settingsProvider, Provider<Clock> clockProvider,
      Provider<DispatcherProvider> dispatchersProvider, Provider<OwnerAccess> accessProvider) {
    return new CashShiftRepository_Factory(dbProvider, settingsProvider, clockProvider, dispatchersProvider, accessProvider);
  }

  // The arguments are positional and must match CashShiftRepository's constructor order. Adding a
  // dependency means changing the fields, the constructor, get(), create() and this method
  // together.
  public static CashShiftRepository newInstance(AppDatabase db, SettingsRepository settings,
      Clock clock, DispatcherProvider dispatchers, OwnerAccess access) {
    return new CashShiftRepository(db, settings, clock, dispatchers, access);
  }
}

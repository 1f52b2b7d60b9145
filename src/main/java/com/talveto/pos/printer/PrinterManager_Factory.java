/*
 * Supplies PrinterManager objects to the injection container from six providers: an Android
 * Context, the settings repository, a ReceiptFormatter, OwnerSync, a DispatcherProvider and the
 * AppDatabase. get resolves all six on each call and forwards them to newInstance, which runs the
 * PrinterManager constructor. create is the static way to build the factory itself.
 */
package com.talveto.pos.printer;

import android.content.Context;

import com.talveto.pos.core.DispatcherProvider;
import com.talveto.pos.data.local.AppDatabase;
import com.talveto.pos.domain.repository.SettingsRepository;
import com.talveto.pos.owner.OwnerSync;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PrinterManager_Factory implements Factory<PrinterManager> {
  /**
   * Holding Providers rather than values means none of the six dependencies is requested until get
   * runs.
   */
  private final Provider<Context> contextProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<ReceiptFormatter> formatterProvider;

  private final Provider<OwnerSync> ownerSyncProvider;

  private final Provider<DispatcherProvider> dispatchersProvider;

  private final Provider<AppDatabase> dbProvider;

  public PrinterManager_Factory(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ReceiptFormatter> formatterProvider, Provider<OwnerSync> ownerSyncProvider,
      Provider<DispatcherProvider> dispatchersProvider, Provider<AppDatabase> dbProvider) {
    this.contextProvider = contextProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.formatterProvider = formatterProvider;
    this.ownerSyncProvider = ownerSyncProvider;
    this.dispatchersProvider = dispatchersProvider;
    this.dbProvider = dbProvider;
  }

  @Override
  public PrinterManager get() {
    // Each call constructs a new PrinterManager. If one instance is to be shared, that sharing has
    // to come from how the container scopes this binding, not from this method.
    return newInstance(contextProvider.get(), settingsRepositoryProvider.get(), formatterProvider.get(), ownerSyncProvider.get(), dispatchersProvider.get(), dbProvider.get());
  }

  public static PrinterManager_Factory create(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<ReceiptFormatter> formatterProvider, Provider<OwnerSync> ownerSyncProvider,
      Provider<DispatcherProvider> dispatchersProvider, Provider<AppDatabase> dbProvider) {
    return new PrinterManager_Factory(contextProvider, settingsRepositoryProvider, formatterProvider, ownerSyncProvider, dispatchersProvider, dbProvider);
  }

  public static PrinterManager newInstance(Context context,
      SettingsRepository settingsRepository, ReceiptFormatter formatter, OwnerSync ownerSync,
      DispatcherProvider dispatchers, AppDatabase db) {
    return new PrinterManager(context, settingsRepository, formatter, ownerSync, dispatchers, db);
  }
}

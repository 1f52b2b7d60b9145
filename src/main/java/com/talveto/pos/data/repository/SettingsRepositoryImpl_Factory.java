/*
 * Builds a SettingsRepositoryImpl from two providers: a preferences DataStore and a private
 * settings store. get() resolves both on every call and passes them to newInstance(), which calls
 * the constructor. create() wraps the providers in a new factory without resolving them.
 */
package com.talveto.pos.data.repository;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import com.talveto.pos.security.PrivateSettingsStore;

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
public final class SettingsRepositoryImpl_Factory implements Factory<SettingsRepositoryImpl> {
  // The provider is keyed by the full generic type DataStore<Preferences>. Only a binding for
  // exactly that type can satisfy it.
  private final Provider<DataStore<Preferences>> dataStoreProvider;

  private final Provider<PrivateSettingsStore> privateStoreProvider;

  public SettingsRepositoryImpl_Factory(Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<PrivateSettingsStore> privateStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
    this.privateStoreProvider = privateStoreProvider;
  }

  @Override
  public SettingsRepositoryImpl get() {
    // The DataStore is resolved before the private store. Both are looked up again on each call
    // rather than cached here.
    return newInstance(dataStoreProvider.get(), privateStoreProvider.get());
  }

  public static SettingsRepositoryImpl_Factory create(
      Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<PrivateSettingsStore> privateStoreProvider) {
    return new SettingsRepositoryImpl_Factory(dataStoreProvider, privateStoreProvider);
  }

  public static SettingsRepositoryImpl newInstance(DataStore<Preferences> dataStore,
      PrivateSettingsStore privateStore) {
    return new SettingsRepositoryImpl(dataStore, privateStore);
  }
}

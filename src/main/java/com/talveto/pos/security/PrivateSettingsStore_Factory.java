/*
 * Creates PrivateSettingsStore instances for injection. The only input is a Context provider
 * captured when the factory is constructed.
 */
package com.talveto.pos.security;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PrivateSettingsStore_Factory implements Factory<PrivateSettingsStore> {
  private final Provider<Context> contextProvider;

  public PrivateSettingsStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PrivateSettingsStore get() {
    // The Context is fetched here rather than in the constructor, so the factory can exist before
    // the container is able to supply a Context.
    return newInstance(contextProvider.get());
  }

  public static PrivateSettingsStore_Factory create(Provider<Context> contextProvider) {
    return new PrivateSettingsStore_Factory(contextProvider);
  }

  public static PrivateSettingsStore newInstance(Context context) {
    return new PrivateSettingsStore(context);
  }
}

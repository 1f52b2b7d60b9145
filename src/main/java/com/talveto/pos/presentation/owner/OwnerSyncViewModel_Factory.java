/*
 * Builds an OwnerSyncViewModel for Dagger from one OwnerSync provider. The create method wraps the
 * provider in a factory, while newInstance takes an OwnerSync that is already built.
 */
package com.talveto.pos.presentation.owner;

import com.talveto.pos.owner.OwnerSync;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OwnerSyncViewModel_Factory implements Factory<OwnerSyncViewModel> {
  private final Provider<OwnerSync> syncProvider;

  public OwnerSyncViewModel_Factory(Provider<OwnerSync> syncProvider) {
    this.syncProvider = syncProvider;
  }

  @Override
  public OwnerSyncViewModel get() {
    // Each call builds a new view model around whatever OwnerSync the provider returns.
    return newInstance(syncProvider.get());
  }

  public static OwnerSyncViewModel_Factory create(Provider<OwnerSync> syncProvider) {
    return new OwnerSyncViewModel_Factory(syncProvider);
  }

  public static OwnerSyncViewModel newInstance(OwnerSync sync) {
    return new OwnerSyncViewModel(sync);
  }
}

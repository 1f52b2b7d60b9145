/*
 * Creates OwnerAccessViewModel from its single OwnerAccess dependency. create() only stores the
 * provider, and get() resolves it anew on each call, so each view model receives whatever that
 * provider's scope yields. newInstance builds directly from an instance already in hand.
 */
package com.talveto.pos.presentation.access;

import com.talveto.pos.security.OwnerAccess;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OwnerAccessViewModel_Factory implements Factory<OwnerAccessViewModel> {
  private final Provider<OwnerAccess> accessProvider;

  public OwnerAccessViewModel_Factory(Provider<OwnerAccess> accessProvider) {
    this.accessProvider = accessProvider;
  }

  @Override
  public OwnerAccessViewModel get() {
    return newInstance(accessProvider.get());
  }

  public static OwnerAccessViewModel_Factory create(Provider<OwnerAccess> accessProvider) {
    return new OwnerAccessViewModel_Factory(accessProvider);
  }

  public static OwnerAccessViewModel newInstance(OwnerAccess access) {
    return new OwnerAccessViewModel(access);
  }
}

/*
 * Builds a TicketViewModel from an OwnerSync dependency. get() resolves the held provider,
 * create() wraps a provider into a new factory, and newInstance() constructs the view model from
 * an already resolved OwnerSync.
 */
package com.talveto.pos.presentation.collection;

import com.talveto.pos.owner.OwnerSync;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TicketViewModel_Factory implements Factory<TicketViewModel> {
  private final Provider<OwnerSync> ownerSyncProvider;

  public TicketViewModel_Factory(Provider<OwnerSync> ownerSyncProvider) {
    this.ownerSyncProvider = ownerSyncProvider;
  }

  @Override
  public TicketViewModel get() {
    // The provider is resolved on every call, and each call yields a new TicketViewModel.
    return newInstance(ownerSyncProvider.get());
  }

  public static TicketViewModel_Factory create(Provider<OwnerSync> ownerSyncProvider) {
    return new TicketViewModel_Factory(ownerSyncProvider);
  }

  public static TicketViewModel newInstance(OwnerSync ownerSync) {
    return new TicketViewModel(ownerSync);
  }
}

/*
 * Copies an OwnerAccess into ScoopApplication's ownerAccess field: injectMembers asks the provider
 * for a value at that moment and hands it to injectOwnerAccess, which does the plain field write.
 */
package com.talveto.pos;

import com.talveto.pos.security.OwnerAccess;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ScoopApplication_MembersInjector implements MembersInjector<ScoopApplication> {
  private final Provider<OwnerAccess> ownerAccessProvider;

  public ScoopApplication_MembersInjector(Provider<OwnerAccess> ownerAccessProvider) {
    this.ownerAccessProvider = ownerAccessProvider;
  }

  public static MembersInjector<ScoopApplication> create(Provider<OwnerAccess> ownerAccessProvider) {
    return new ScoopApplication_MembersInjector(ownerAccessProvider);
  }

  @Override
  public void injectMembers(ScoopApplication instance) {
    // Calls get() on each injection, so the field takes whatever the provider supplies at that
    // time.
    injectOwnerAccess(instance, ownerAccessProvider.get());
  }

  public static void injectOwnerAccess(ScoopApplication instance, OwnerAccess ownerAccess) {
    instance.ownerAccess = ownerAccess;
  }
}

/*
 * Fills MainActivity's ownerSync and ownerAccess fields by direct assignment, so those fields must
 * be visible from this package. injectMembers resolves both providers once per call, OwnerSync
 * first and then OwnerAccess. The static setters let other injection code set a single field with
 * an object it already holds.
 */
package com.talveto.pos.presentation;

import com.talveto.pos.owner.OwnerSync;
import com.talveto.pos.security.OwnerAccess;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<OwnerSync> ownerSyncProvider;

  private final Provider<OwnerAccess> ownerAccessProvider;

  public MainActivity_MembersInjector(Provider<OwnerSync> ownerSyncProvider,
      Provider<OwnerAccess> ownerAccessProvider) {
    this.ownerSyncProvider = ownerSyncProvider;
    this.ownerAccessProvider = ownerAccessProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<OwnerSync> ownerSyncProvider,
      Provider<OwnerAccess> ownerAccessProvider) {
    return new MainActivity_MembersInjector(ownerSyncProvider, ownerAccessProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Calling injectMembers again on the same activity overwrites both fields with whatever the
    // providers return on that second call.
    injectOwnerSync(instance, ownerSyncProvider.get());
    injectOwnerAccess(instance, ownerAccessProvider.get());
  }

  public static void injectOwnerSync(MainActivity instance, OwnerSync ownerSync) {
    instance.ownerSync = ownerSync;
  }

  public static void injectOwnerAccess(MainActivity instance, OwnerAccess ownerAccess) {
    instance.ownerAccess = ownerAccess;
  }
}

/*
 * Fills the coordinator and settingsRepository fields of a PosForegroundService that already
 * exists, rather than constructing it. injectMembers resolves both providers and assigns the
 * coordinator before the settings repository. The static inject methods each write one field and
 * can be called on their own.
 */
package com.talveto.pos.service;

import com.talveto.pos.domain.repository.SettingsRepository;
import com.talveto.pos.network.PosCoordinator;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PosForegroundService_MembersInjector implements MembersInjector<PosForegroundService> {
  private final Provider<PosCoordinator> coordinatorProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  public PosForegroundService_MembersInjector(Provider<PosCoordinator> coordinatorProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    this.coordinatorProvider = coordinatorProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
  }

  public static MembersInjector<PosForegroundService> create(
      Provider<PosCoordinator> coordinatorProvider,
      Provider<SettingsRepository> settingsRepositoryProvider) {
    return new PosForegroundService_MembersInjector(coordinatorProvider, settingsRepositoryProvider);
  }

  @Override
  public void injectMembers(PosForegroundService instance) {
    injectCoordinator(instance, coordinatorProvider.get());
    injectSettingsRepository(instance, settingsRepositoryProvider.get());
  }

  public static void injectCoordinator(PosForegroundService instance,
      PosCoordinator coordinator) {
    // Writes the field directly, so coordinator must be visible within this package and cannot be
    // private or final.
    instance.coordinator = coordinator;
  }

  public static void injectSettingsRepository(PosForegroundService instance,
      SettingsRepository settingsRepository) {
    instance.settingsRepository = settingsRepository;
  }
}

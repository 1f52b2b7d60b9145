/*
 * Exposes KeyModule.provide, which returns true, as a Dagger Factory. All callers share one
 * instance of this factory.
 */
package com.talveto.pos.presentation.menu;

import dagger.internal.Factory;

public final class MenuManagerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MenuManagerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MenuManagerViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The nested holder is initialized on first access, so the shared instance is built lazily and
   * only once.
   */
  private static final class InstanceHolder {
    private static final MenuManagerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MenuManagerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

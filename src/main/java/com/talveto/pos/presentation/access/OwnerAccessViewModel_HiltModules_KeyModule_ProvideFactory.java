/*
 * Supplies OwnerAccessViewModel's key-set marker as a Dagger factory. One shared instance lives in
 * a holder class that the JVM initializes on the first create() call. Both get() and provide()
 * forward to KeyModule.provide(), which always returns true.
 */
package com.talveto.pos.presentation.access;

import dagger.internal.Factory;

public final class OwnerAccessViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static OwnerAccessViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return OwnerAccessViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final OwnerAccessViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new OwnerAccessViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

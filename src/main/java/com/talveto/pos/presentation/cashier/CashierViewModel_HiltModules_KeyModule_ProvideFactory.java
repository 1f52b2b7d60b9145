/*
 * Supplies CashierViewModel's key-set marker as a Dagger factory. A single instance sits in a
 * holder class that the JVM initializes on the first create() call. get() and provide() both
 * forward to KeyModule.provide(), which always returns true.
 */
package com.talveto.pos.presentation.cashier;

import dagger.internal.Factory;

public final class CashierViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CashierViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CashierViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final CashierViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CashierViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

/*
 * Supplies the boxed true marker for CashUpViewModel's key-set entry by delegating to
 * KeyModule.provide(). create() hands out one shared instance kept in a nested holder class, which
 * the JVM initializes once on first use.
 */
package com.talveto.pos.presentation.cashup;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CashUpViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CashUpViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CashUpViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final CashUpViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CashUpViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

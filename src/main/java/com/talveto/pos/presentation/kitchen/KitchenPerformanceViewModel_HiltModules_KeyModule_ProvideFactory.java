/*
 * Supplies the constant true from KeyModule.provide as a Dagger Factory, handing out one shared
 * instance.
 */
package com.talveto.pos.presentation.kitchen;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class KitchenPerformanceViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Boxes the primitive result, since Factory<Boolean> returns an object.
    return provide();
  }

  public static KitchenPerformanceViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The factory holds no state, so one instance serves every caller.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return KitchenPerformanceViewModel_HiltModules.KeyModule.provide();
  }

  // The holder defers creating INSTANCE until create() is first called. Class initialisation makes
  // that creation thread-safe.
  private static final class InstanceHolder {
    private static final KitchenPerformanceViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new KitchenPerformanceViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

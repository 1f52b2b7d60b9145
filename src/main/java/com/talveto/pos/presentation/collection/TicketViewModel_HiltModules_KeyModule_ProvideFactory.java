/*
 * Supplies the boxed true marker for TicketViewModel's key-set entry by delegating to
 * KeyModule.provide(). create() returns one shared instance from a nested holder class that the
 * JVM initializes once, on first use.
 */
package com.talveto.pos.presentation.collection;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TicketViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TicketViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TicketViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final TicketViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TicketViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

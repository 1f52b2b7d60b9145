/*
 * Supplies the kotlinx Json instance by calling CoreModule.Companion.provideJson(). It needs no
 * dependencies, so create() returns one shared factory held in a lazily loaded holder class.
 */
package com.talveto.pos.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.serialization.json.Json;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class CoreModule_Companion_ProvideJsonFactory implements Factory<Json> {
  @Override
  public Json get() {
    return provideJson();
  }

  public static CoreModule_Companion_ProvideJsonFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Json provideJson() {
    // A null result from the module throws a NullPointerException here. Nothing is cached, so
    // every get() calls the module again.
    return Preconditions.checkNotNullFromProvides(CoreModule.Companion.provideJson());
  }

  private static final class InstanceHolder {
    private static final CoreModule_Companion_ProvideJsonFactory INSTANCE = new CoreModule_Companion_ProvideJsonFactory();
  }
}

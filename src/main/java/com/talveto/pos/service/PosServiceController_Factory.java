/*
 * Creates PosServiceController objects from a Context provider. The factory keeps the provider,
 * get fetches a Context each time, and newInstance passes it to the constructor.
 */
package com.talveto.pos.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PosServiceController_Factory implements Factory<PosServiceController> {
  private final Provider<Context> contextProvider;

  public PosServiceController_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PosServiceController get() {
    return newInstance(contextProvider.get());
  }

  public static PosServiceController_Factory create(Provider<Context> contextProvider) {
    // Adds no caching: every call makes a new factory around the given provider.
    return new PosServiceController_Factory(contextProvider);
  }

  public static PosServiceController newInstance(Context context) {
    return new PosServiceController(context);
  }
}

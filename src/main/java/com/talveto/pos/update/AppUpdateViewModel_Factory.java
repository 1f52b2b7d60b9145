/*
 * Builds AppUpdateViewModel instances for injection from a single Context provider. The Context is
 * requested only when get runs, and each get yields a new view model.
 */
package com.talveto.pos.update;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppUpdateViewModel_Factory implements Factory<AppUpdateViewModel> {
  private final Provider<Context> contextProvider;

  public AppUpdateViewModel_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppUpdateViewModel get() {
    // An exception from the provider propagates out of get, and no view model is created.
    return newInstance(contextProvider.get());
  }

  public static AppUpdateViewModel_Factory create(Provider<Context> contextProvider) {
    return new AppUpdateViewModel_Factory(contextProvider);
  }

  public static AppUpdateViewModel newInstance(Context context) {
    return new AppUpdateViewModel(context);
  }
}

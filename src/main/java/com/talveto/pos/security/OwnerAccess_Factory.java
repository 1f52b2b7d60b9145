/*
 * Builds OwnerAccess from an Android Context. get asks the stored provider for a Context on every
 * call and passes it to newInstance, so each call returns a separate OwnerAccess built around
 * whatever Context the provider yields.
 */
package com.talveto.pos.security;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OwnerAccess_Factory implements Factory<OwnerAccess> {
  private final Provider<Context> contextProvider;

  public OwnerAccess_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OwnerAccess get() {
    return newInstance(contextProvider.get());
  }

  public static OwnerAccess_Factory create(Provider<Context> contextProvider) {
    return new OwnerAccess_Factory(contextProvider);
  }

  public static OwnerAccess newInstance(Context context) {
    return new OwnerAccess(context);
  }
}

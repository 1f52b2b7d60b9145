/*
 * Registers CashUpViewModel in Hilt's view-model map under its class key. BindsModule maps the
 * injected instance as a ViewModel, and KeyModule adds a true marker under the same key to the key
 * set, so both modules must use the same class.
 */
package com.talveto.pos.presentation.cashup;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CashUpViewModel_HiltModules {
  private CashUpViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CashUpViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CashUpViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CashUpViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}

/*
 * Registers CashierViewModel with Hilt's view model maps, keyed lazily by its class.
 */
package com.talveto.pos.presentation.cashier;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CashierViewModel_HiltModules {
  private CashierViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds CashierViewModel, built through CashierViewModel_Factory's dependencies, to the
     * class-keyed ViewModel map that Hilt reads when an owner requests this type.
     */
    @Binds
    @IntoMap
    @LazyClassKey(CashierViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CashierViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true; the entry exists to put CashierViewModel's class key into the key
     * set.
     */
    @Provides
    @IntoMap
    @LazyClassKey(CashierViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}

/*
 * Registers KitchenViewModel in Hilt's view-model map under its class key. BindsModule maps the
 * injected instance as a ViewModel, and KeyModule adds a true marker for the same key to the key
 * set that lists the available view models.
 */
package com.talveto.pos.presentation.kitchen;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class KitchenViewModel_HiltModules {
  /**
   * The private constructor keeps this class a holder for the two nested modules only.
   */
  private KitchenViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(KitchenViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(KitchenViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(KitchenViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}

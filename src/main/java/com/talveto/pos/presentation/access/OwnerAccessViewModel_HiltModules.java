/*
 * Registers OwnerAccessViewModel with Hilt's view model maps, keyed lazily by its class.
 */
package com.talveto.pos.presentation.access;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class OwnerAccessViewModel_HiltModules {
  private OwnerAccessViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds the view model, built through its own factory, to the class-keyed ViewModel map that
     * Hilt reads when an owner asks for this type.
     */
    @Binds
    @IntoMap
    @LazyClassKey(OwnerAccessViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(OwnerAccessViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true; the entry exists to put OwnerAccessViewModel's class key into the
     * key set.
     */
    @Provides
    @IntoMap
    @LazyClassKey(OwnerAccessViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}

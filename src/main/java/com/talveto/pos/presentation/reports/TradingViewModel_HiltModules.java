/*
 * Registers TradingViewModel with Hilt's view-model maps through two Dagger modules that share a
 * class key. KeyModule contributes a true entry to the key set, and BindsModule maps the key to
 * the view model.
 */
package com.talveto.pos.presentation.reports;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Hilt generated ViewModel Module.
 */
public final class TradingViewModel_HiltModules {
  private TradingViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TradingViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * This key has to match the one in KeyModule, so that the key set and the binding map agree.
     */
    @Binds
    @IntoMap
    @LazyClassKey(TradingViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(TradingViewModel viewModel);
  }
}

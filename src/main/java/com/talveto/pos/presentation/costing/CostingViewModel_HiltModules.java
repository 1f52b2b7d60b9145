package com.talveto.pos.presentation.costing;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CostingViewModel_HiltModules {
  private CostingViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds CostingViewModel to the ViewModel map. The lazy class key avoids loading the class
     * until it is requested.
     */
    @Binds
    @IntoMap
    @LazyClassKey(CostingViewModel.class)
    public abstract ViewModel binds(CostingViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CostingViewModel.class)
    public static boolean provide() {
      // A constant marker value; the map key is what matters.
      return true;
    }
  }
}

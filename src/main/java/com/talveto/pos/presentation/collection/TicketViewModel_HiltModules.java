/*
 * Registers TicketViewModel in Hilt's view-model map under its class key. BindsModule maps the
 * injected instance as a ViewModel, and KeyModule adds a true marker under the same key, so both
 * modules must name the same class.
 */
package com.talveto.pos.presentation.collection;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TicketViewModel_HiltModules {
  /**
   * The private constructor keeps this class a holder for the nested modules only.
   */
  private TicketViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TicketViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(TicketViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TicketViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}

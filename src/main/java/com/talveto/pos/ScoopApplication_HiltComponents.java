/*
 * Declares the Dagger component tree that Hilt uses for this app. SingletonC is the root, with
 * ActivityRetainedC and ServiceC under it. ActivityC and ViewModelC sit under ActivityRetainedC,
 * FragmentC and ViewC under ActivityC, and ViewWithFragmentC under FragmentC. A parent reaches a
 * child only through a small builder module that names the child as a subcomponent and binds its
 * Builder to the matching Hilt builder interface. The parent installs that module and implements
 * an entry point that exposes the builder. Components that inject a framework class also implement
 * that class's injector interface.
 */
package com.talveto.pos;

import com.talveto.pos.di.CoreModule;
import com.talveto.pos.di.DatabaseModule;
import com.talveto.pos.di.RepositoryModule;
import com.talveto.pos.presentation.MainActivity_GeneratedInjector;
import com.talveto.pos.presentation.access.OwnerAccessViewModel_HiltModules;
import com.talveto.pos.presentation.cashier.CashierViewModel_HiltModules;
import com.talveto.pos.presentation.cashup.CashUpViewModel_HiltModules;
import com.talveto.pos.presentation.collection.CollectionViewModel_HiltModules;
import com.talveto.pos.presentation.collection.TicketViewModel_HiltModules;
import com.talveto.pos.presentation.costing.CostingViewModel_HiltModules;
import com.talveto.pos.presentation.kitchen.KitchenPerformanceViewModel_HiltModules;
import com.talveto.pos.presentation.kitchen.KitchenViewModel_HiltModules;
import com.talveto.pos.presentation.menu.MenuManagerViewModel_HiltModules;
import com.talveto.pos.presentation.owner.OwnerSyncViewModel_HiltModules;
import com.talveto.pos.presentation.payments.PaymentsViewModel_HiltModules;
import com.talveto.pos.presentation.reports.ReportsViewModel_HiltModules;
import com.talveto.pos.presentation.reports.TradingViewModel_HiltModules;
import com.talveto.pos.presentation.setup.SetupViewModel_HiltModules;
import com.talveto.pos.service.PosForegroundService_GeneratedInjector;
import com.talveto.pos.update.AppUpdateViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

public final class ScoopApplication_HiltComponents {
  /**
   * Private constructor, because the class only groups nested component types and is never
   * instantiated.
   */
  private ScoopApplication_HiltComponents() {
  }

  @Singleton
  @Component(
      modules = {
          ApplicationContextModule.class,
          CoreModule.class,
          DatabaseModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          RepositoryModule.class,
          ActivityRetainedCBuilderModule.class,
          ScoopApplication_HiltComponents.ServiceCBuilderModule.class
      }
  )
  public abstract static class SingletonC implements ScoopApplication_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Installed in FragmentC, which is what makes ViewWithFragmentC a child of the fragment
   * component rather than of the activity.
   */
  @dagger.Module(
      subcomponents = ScoopApplication_HiltComponents.ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    /**
     * Lets a request for Hilt's generic builder type be met by this subcomponent's Builder, which
     * extends it; the same pattern repeats in every builder module below.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ScoopApplication_HiltComponents.ViewWithFragmentC.Builder builder);
  }

  /**
   * Unscoped view component that can see fragment bindings; it adds no modules of its own, so it
   * only exposes what its ancestors provide.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Installed in ActivityC, so each fragment component is created under an activity component.
   */
  @dagger.Module(
      subcomponents = ScoopApplication_HiltComponents.FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(ScoopApplication_HiltComponents.FragmentC.Builder builder);
  }

  /**
   * Fragment-level component that carries the builder module for ViewWithFragmentC and exposes
   * that builder, plus the default ViewModel factory hooks, through its entry points.
   */
  @Subcomponent(
      modules = ScoopApplication_HiltComponents.ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Installed in ActivityC alongside the fragment builder module, so plain views get a component
   * under the activity, separate from views tied to a fragment.
   */
  @dagger.Module(
      subcomponents = ScoopApplication_HiltComponents.ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ScoopApplication_HiltComponents.ViewC.Builder builder);
  }

  /**
   * Child of ActivityC with no modules of its own, so it sees only activity-level and wider
   * bindings.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Installed in ActivityRetainedC, so each ViewModelC is created from the activity-retained
   * component rather than from an activity.
   */
  @dagger.Module(
      subcomponents = ScoopApplication_HiltComponents.ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ScoopApplication_HiltComponents.ViewModelC.Builder builder);
  }

  /**
   * Fifteen BindsModules, one per ViewModel, plus the ViewModel factory module that Hilt's
   * ViewModel factory reads from. Each ViewModel here has a matching KeyModule in
   * ActivityRetainedC, so adding or removing one means editing both lists.
   */
  @Subcomponent(
      modules = {
          AppUpdateViewModel_HiltModules.BindsModule.class,
          CashUpViewModel_HiltModules.BindsModule.class,
          CashierViewModel_HiltModules.BindsModule.class,
          CollectionViewModel_HiltModules.BindsModule.class,
          CostingViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          KitchenPerformanceViewModel_HiltModules.BindsModule.class,
          KitchenViewModel_HiltModules.BindsModule.class,
          MenuManagerViewModel_HiltModules.BindsModule.class,
          OwnerAccessViewModel_HiltModules.BindsModule.class,
          OwnerSyncViewModel_HiltModules.BindsModule.class,
          PaymentsViewModel_HiltModules.BindsModule.class,
          ReportsViewModel_HiltModules.BindsModule.class,
          SetupViewModel_HiltModules.BindsModule.class,
          TicketViewModel_HiltModules.BindsModule.class,
          TradingViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Installed in ActivityRetainedC, so activity components are children of the retained component
   * and share its scoped bindings.
   */
  @dagger.Module(
      subcomponents = ScoopApplication_HiltComponents.ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ScoopApplication_HiltComponents.ActivityC.Builder builder);
  }

  /**
   * Per-activity component that injects MainActivity and supplies the activity-level and default
   * ViewModel factory modules. It parents both fragment and view components through its two
   * builder modules and the matching entry points.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          ScoopApplication_HiltComponents.FragmentCBuilderModule.class,
          ScoopApplication_HiltComponents.ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Installed in SingletonC; this is the link from the app root to the activity-retained subtree.
   */
  @dagger.Module(
      subcomponents = ScoopApplication_HiltComponents.ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ScoopApplication_HiltComponents.ActivityRetainedC.Builder builder);
  }

  @Subcomponent(
      modules = {
          AppUpdateViewModel_HiltModules.KeyModule.class,
          CashUpViewModel_HiltModules.KeyModule.class,
          CashierViewModel_HiltModules.KeyModule.class,
          CollectionViewModel_HiltModules.KeyModule.class,
          CostingViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          KitchenPerformanceViewModel_HiltModules.KeyModule.class,
          KitchenViewModel_HiltModules.KeyModule.class,
          MenuManagerViewModel_HiltModules.KeyModule.class,
          OwnerAccessViewModel_HiltModules.KeyModule.class,
          OwnerSyncViewModel_HiltModules.KeyModule.class,
          PaymentsViewModel_HiltModules.KeyModule.class,
          ReportsViewModel_HiltModules.KeyModule.class,
          ScoopApplication_HiltComponents.ActivityCBuilderModule.class,
          ScoopApplication_HiltComponents.ViewModelCBuilderModule.class,
          SetupViewModel_HiltModules.KeyModule.class,
          TicketViewModel_HiltModules.KeyModule.class,
          TradingViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Installed in SingletonC, so services get components directly under the app root, with no
   * activity-level bindings visible.
   */
  @dagger.Module(
      subcomponents = ScoopApplication_HiltComponents.ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ScoopApplication_HiltComponents.ServiceC.Builder builder);
  }

  /**
   * Service component that injects PosForegroundService; with no modules of its own it draws only
   * on singleton bindings.
   */
  @Subcomponent
  public abstract static class ServiceC implements PosForegroundService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }
}

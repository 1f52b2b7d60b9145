/*
 * Builds ReportExporter instances for Dagger from a Context and a DispatcherProvider, taking a
 * fresh value from each provider on every get call.
 */
package com.talveto.pos.data.report;

import android.content.Context;

import com.talveto.pos.core.DispatcherProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReportExporter_Factory implements Factory<ReportExporter> {
  private final Provider<Context> contextProvider;

  private final Provider<DispatcherProvider> dispatchersProvider;

  public ReportExporter_Factory(Provider<Context> contextProvider,
      Provider<DispatcherProvider> dispatchersProvider) {
    this.contextProvider = contextProvider;
    this.dispatchersProvider = dispatchersProvider;
  }

  @Override
  public ReportExporter get() {
    // Nothing is cached here, so each call reads both providers and returns a new ReportExporter.
    return newInstance(contextProvider.get(), dispatchersProvider.get());
  }

  public static ReportExporter_Factory create(Provider<Context> contextProvider,
      Provider<DispatcherProvider> dispatchersProvider) {
    return new ReportExporter_Factory(contextProvider, dispatchersProvider);
  }

  /**
   * Builds an instance directly from ready values, without going through providers.
   */
  public static ReportExporter newInstance(Context context, DispatcherProvider dispatchers) {
    return new ReportExporter(context, dispatchers);
  }
}

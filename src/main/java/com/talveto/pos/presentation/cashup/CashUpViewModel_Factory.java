/*
 * Builds a CashUpViewModel from three dependencies: a cash-shift repository, a settings repository
 * and a report exporter. The factory holds one provider per dependency and resolves them in get(),
 * while the static create() wraps providers into a new factory and newInstance() calls the
 * constructor with values that are already resolved.
 */
package com.talveto.pos.presentation.cashup;

import com.talveto.pos.data.report.ReportExporter;
import com.talveto.pos.data.repository.CashShiftRepository;
import com.talveto.pos.domain.repository.SettingsRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CashUpViewModel_Factory implements Factory<CashUpViewModel> {
  // The three providers stay unresolved until get() runs, so building the factory fetches none of
  // the dependencies.
  private final Provider<CashShiftRepository> repositoryProvider;

  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<ReportExporter> exporterProvider;

  public CashUpViewModel_Factory(Provider<CashShiftRepository> repositoryProvider,
      Provider<SettingsRepository> settingsProvider, Provider<ReportExporter> exporterProvider) {
    this.repositoryProvider = repositoryProvider;
    this.settingsProvider = settingsProvider;
    this.exporterProvider = exporterProvider;
  }

  @Override
  public CashUpViewModel get() {
    // Each call resolves every provider again and returns a new view model, passing the arguments
    // in the constructor's order.
    return newInstance(repositoryProvider.get(), settingsProvider.get(), exporterProvider.get());
  }

  public static CashUpViewModel_Factory create(Provider<CashShiftRepository> repositoryProvider,
      Provider<SettingsRepository> settingsProvider, Provider<ReportExporter> exporterProvider) {
    return new CashUpViewModel_Factory(repositoryProvider, settingsProvider, exporterProvider);
  }

  public static CashUpViewModel newInstance(CashShiftRepository repository,
      SettingsRepository settings, ReportExporter exporter) {
    return new CashUpViewModel(repository, settings, exporter);
  }
}

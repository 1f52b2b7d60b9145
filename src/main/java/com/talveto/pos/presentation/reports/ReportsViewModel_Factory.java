/*
 * Builds a ReportsViewModel for Dagger from five dependencies, each reached through its own
 * provider. These cover the sales-report use case, settings, printer manager, receipt formatter
 * and report exporter. Providers are stored when the factory is built but are only resolved on
 * get. The static create method wraps providers, while newInstance builds the view model from
 * dependencies already in hand.
 */
package com.talveto.pos.presentation.reports;

import com.talveto.pos.data.report.ReportExporter;
import com.talveto.pos.domain.repository.SettingsRepository;
import com.talveto.pos.domain.usecase.GenerateSalesReportUseCase;
import com.talveto.pos.printer.PrinterManager;
import com.talveto.pos.printer.ReceiptFormatter;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReportsViewModel_Factory implements Factory<ReportsViewModel> {
  private final Provider<GenerateSalesReportUseCase> generateReportProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<PrinterManager> printerManagerProvider;

  private final Provider<ReceiptFormatter> receiptFormatterProvider;

  private final Provider<ReportExporter> reportExporterProvider;

  /**
   * Only stores the providers, so building the factory does not yet create any of the five
   * dependencies.
   */
  public ReportsViewModel_Factory(Provider<GenerateSalesReportUseCase> generateReportProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<PrinterManager> printerManagerProvider,
      Provider<ReceiptFormatter> receiptFormatterProvider,
      Provider<ReportExporter> reportExporterProvider) {
    this.generateReportProvider = generateReportProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.printerManagerProvider = printerManagerProvider;
    this.receiptFormatterProvider = receiptFormatterProvider;
    this.reportExporterProvider = reportExporterProvider;
  }

  @Override
  public ReportsViewModel get() {
    // Resolves all five providers in the order the constructor takes them: use case, settings,
    // printer manager, formatter, exporter. It passes them on to a new view model on each call.
    // Whether dependencies repeat across calls depends on each provider's scope.
    return newInstance(generateReportProvider.get(), settingsRepositoryProvider.get(), printerManagerProvider.get(), receiptFormatterProvider.get(), reportExporterProvider.get());
  }

  public static ReportsViewModel_Factory create(
      Provider<GenerateSalesReportUseCase> generateReportProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<PrinterManager> printerManagerProvider,
      Provider<ReceiptFormatter> receiptFormatterProvider,
      Provider<ReportExporter> reportExporterProvider) {
    return new ReportsViewModel_Factory(generateReportProvider, settingsRepositoryProvider, printerManagerProvider, receiptFormatterProvider, reportExporterProvider);
  }

  /**
   * Lets a caller skip the providers and pass ready dependencies. The argument order must stay the
   * same as the ReportsViewModel constructor.
   */
  public static ReportsViewModel newInstance(GenerateSalesReportUseCase generateReport,
      SettingsRepository settingsRepository, PrinterManager printerManager,
      ReceiptFormatter receiptFormatter, ReportExporter reportExporter) {
    return new ReportsViewModel(generateReport, settingsRepository, printerManager, receiptFormatter, reportExporter);
  }
}

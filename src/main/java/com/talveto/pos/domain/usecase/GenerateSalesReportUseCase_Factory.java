/*
 * Provides GenerateSalesReportUseCase instances that work through an OrderRepository obtained from
 * one provider. Resolution is deferred to get(), and each call builds a separate use case with
 * whatever repository the provider returns at that moment.
 */
package com.talveto.pos.domain.usecase;

import com.talveto.pos.domain.repository.OrderRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class GenerateSalesReportUseCase_Factory implements Factory<GenerateSalesReportUseCase> {
  private final Provider<OrderRepository> repositoryProvider;

  public GenerateSalesReportUseCase_Factory(Provider<OrderRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public GenerateSalesReportUseCase get() {
    return newInstance(repositoryProvider.get());
  }

  public static GenerateSalesReportUseCase_Factory create(
      Provider<OrderRepository> repositoryProvider) {
    return new GenerateSalesReportUseCase_Factory(repositoryProvider);
  }

  // This method builds the use case directly from a repository, with no provider involved. get()
  // relies on it after resolving the provider.
  public static GenerateSalesReportUseCase newInstance(OrderRepository repository) {
    return new GenerateSalesReportUseCase(repository);
  }
}

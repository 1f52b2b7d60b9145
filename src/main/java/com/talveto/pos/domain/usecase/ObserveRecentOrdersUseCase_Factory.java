/*
 * Creates ObserveRecentOrdersUseCase instances around the OrderRepository that the held provider
 * returns. Nothing is resolved when the factory is built; get() does the lookup and then calls
 * newInstance().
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
public final class ObserveRecentOrdersUseCase_Factory implements Factory<ObserveRecentOrdersUseCase> {
  private final Provider<OrderRepository> repositoryProvider;

  public ObserveRecentOrdersUseCase_Factory(Provider<OrderRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ObserveRecentOrdersUseCase get() {
    // One provider lookup and one new use case happen per call. A provider failure propagates to
    // the caller unchanged.
    return newInstance(repositoryProvider.get());
  }

  public static ObserveRecentOrdersUseCase_Factory create(
      Provider<OrderRepository> repositoryProvider) {
    return new ObserveRecentOrdersUseCase_Factory(repositoryProvider);
  }

  public static ObserveRecentOrdersUseCase newInstance(OrderRepository repository) {
    return new ObserveRecentOrdersUseCase(repository);
  }
}

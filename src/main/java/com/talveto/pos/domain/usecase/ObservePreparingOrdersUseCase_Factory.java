/*
 * Produces ObservePreparingOrdersUseCase instances from an OrderRepository provider. create() and
 * the constructor keep the provider without calling it. get() resolves it per request and forwards
 * the repository to newInstance() for construction.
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
public final class ObservePreparingOrdersUseCase_Factory implements Factory<ObservePreparingOrdersUseCase> {
  private final Provider<OrderRepository> repositoryProvider;

  public ObservePreparingOrdersUseCase_Factory(Provider<OrderRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ObservePreparingOrdersUseCase get() {
    return newInstance(repositoryProvider.get());
  }

  public static ObservePreparingOrdersUseCase_Factory create(
      Provider<OrderRepository> repositoryProvider) {
    return new ObservePreparingOrdersUseCase_Factory(repositoryProvider);
  }

  public static ObservePreparingOrdersUseCase newInstance(OrderRepository repository) {
    // Taking the repository as a plain argument lets callers build the use case without any
    // provider.
    return new ObservePreparingOrdersUseCase(repository);
  }
}

/*
 * Produces ObserveActiveOrdersUseCase objects, each tied to the OrderRepository returned by the
 * stored provider. The lookup happens only inside get(), so the factory can be created before any
 * repository exists.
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
public final class ObserveActiveOrdersUseCase_Factory implements Factory<ObserveActiveOrdersUseCase> {
  private final Provider<OrderRepository> repositoryProvider;

  public ObserveActiveOrdersUseCase_Factory(Provider<OrderRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ObserveActiveOrdersUseCase get() {
    // Each call builds a new use case and resolves the provider again. Whether observers share one
    // repository rests with the repository binding.
    return newInstance(repositoryProvider.get());
  }

  public static ObserveActiveOrdersUseCase_Factory create(
      Provider<OrderRepository> repositoryProvider) {
    return new ObserveActiveOrdersUseCase_Factory(repositoryProvider);
  }

  public static ObserveActiveOrdersUseCase newInstance(OrderRepository repository) {
    return new ObserveActiveOrdersUseCase(repository);
  }
}

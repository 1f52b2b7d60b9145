/*
 * Supplies ObserveReadyOrdersUseCase objects wrapping an OrderRepository taken from one provider.
 * The provider is called only when get() runs, and every call yields a distinct use case.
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
public final class ObserveReadyOrdersUseCase_Factory implements Factory<ObserveReadyOrdersUseCase> {
  private final Provider<OrderRepository> repositoryProvider;

  public ObserveReadyOrdersUseCase_Factory(Provider<OrderRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ObserveReadyOrdersUseCase get() {
    return newInstance(repositoryProvider.get());
  }

  public static ObserveReadyOrdersUseCase_Factory create(
      Provider<OrderRepository> repositoryProvider) {
    return new ObserveReadyOrdersUseCase_Factory(repositoryProvider);
  }

  // This is the constructor path shared with get(). A caller with a repository in hand can use it
  // directly.
  public static ObserveReadyOrdersUseCase newInstance(OrderRepository repository) {
    return new ObserveReadyOrdersUseCase(repository);
  }
}

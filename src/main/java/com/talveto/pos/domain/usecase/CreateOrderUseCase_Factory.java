/*
 * Makes CreateOrderUseCase objects around an OrderRepository. The constructor and create() only
 * keep the provider. get() resolves it and passes the result to newInstance(), which calls the use
 * case constructor.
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
public final class CreateOrderUseCase_Factory implements Factory<CreateOrderUseCase> {
  private final Provider<OrderRepository> repositoryProvider;

  public CreateOrderUseCase_Factory(Provider<OrderRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public CreateOrderUseCase get() {
    return newInstance(repositoryProvider.get());
  }

  public static CreateOrderUseCase_Factory create(Provider<OrderRepository> repositoryProvider) {
    return new CreateOrderUseCase_Factory(repositoryProvider);
  }

  // Callers that already hold a repository can use this method to skip the provider entirely.
  public static CreateOrderUseCase newInstance(OrderRepository repository) {
    return new CreateOrderUseCase(repository);
  }
}

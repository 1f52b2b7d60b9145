/*
 * Builds SetOrderStatusUseCase objects from a single OrderRepository provider. The provider is
 * stored by create() and the constructor, and it is resolved only in get(), which passes the
 * repository to newInstance().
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
public final class SetOrderStatusUseCase_Factory implements Factory<SetOrderStatusUseCase> {
  private final Provider<OrderRepository> repositoryProvider;

  public SetOrderStatusUseCase_Factory(Provider<OrderRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public SetOrderStatusUseCase get() {
    return newInstance(repositoryProvider.get());
  }

  public static SetOrderStatusUseCase_Factory create(Provider<OrderRepository> repositoryProvider) {
    return new SetOrderStatusUseCase_Factory(repositoryProvider);
  }

  public static SetOrderStatusUseCase newInstance(OrderRepository repository) {
    // Each call constructs a new use case around the given repository. This factory keeps no
    // reference to it.
    return new SetOrderStatusUseCase(repository);
  }
}

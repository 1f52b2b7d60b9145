/*
 * Creates AdvanceOrderStatusUseCase objects, each wrapping the OrderRepository that the stored
 * provider yields when get() is called. create() stores the provider untouched. newInstance() is
 * the direct constructor path when a repository is already at hand.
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
public final class AdvanceOrderStatusUseCase_Factory implements Factory<AdvanceOrderStatusUseCase> {
  private final Provider<OrderRepository> repositoryProvider;

  public AdvanceOrderStatusUseCase_Factory(Provider<OrderRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public AdvanceOrderStatusUseCase get() {
    // Every call builds a new use case. Only the repository binding decides whether those use
    // cases share one repository.
    return newInstance(repositoryProvider.get());
  }

  public static AdvanceOrderStatusUseCase_Factory create(
      Provider<OrderRepository> repositoryProvider) {
    return new AdvanceOrderStatusUseCase_Factory(repositoryProvider);
  }

  public static AdvanceOrderStatusUseCase newInstance(OrderRepository repository) {
    return new AdvanceOrderStatusUseCase(repository);
  }
}

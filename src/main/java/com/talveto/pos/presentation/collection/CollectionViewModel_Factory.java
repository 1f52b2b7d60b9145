/*
 * Builds a CollectionViewModel from an order repository. get() resolves the held provider,
 * create() wraps a provider into a new factory, and newInstance() calls the constructor with a
 * repository that is already resolved.
 */
package com.talveto.pos.presentation.collection;

import com.talveto.pos.domain.repository.OrderRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CollectionViewModel_Factory implements Factory<CollectionViewModel> {
  private final Provider<OrderRepository> ordersProvider;

  public CollectionViewModel_Factory(Provider<OrderRepository> ordersProvider) {
    this.ordersProvider = ordersProvider;
  }

  @Override
  public CollectionViewModel get() {
    // Each call fetches the repository again and returns a new view model, so callers should not
    // expect a shared instance from this factory.
    return newInstance(ordersProvider.get());
  }

  public static CollectionViewModel_Factory create(Provider<OrderRepository> ordersProvider) {
    return new CollectionViewModel_Factory(ordersProvider);
  }

  public static CollectionViewModel newInstance(OrderRepository orders) {
    return new CollectionViewModel(orders);
  }
}

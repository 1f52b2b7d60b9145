/*
 * Supplies TabletTls objects, which take no constructor arguments. create hands out a single
 * lazily built factory from InstanceHolder, and each get call builds a fresh TabletTls.
 */
package com.talveto.pos.security;

import dagger.internal.Factory;

public final class TabletTls_Factory implements Factory<TabletTls> {
  @Override
  public TabletTls get() {
    return newInstance();
  }

  public static TabletTls_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TabletTls newInstance() {
    return new TabletTls();
  }

  private static final class InstanceHolder {
    private static final TabletTls_Factory INSTANCE = new TabletTls_Factory();
  }
}

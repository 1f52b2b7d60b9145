/*
 * Produces ReceiptFormatter objects, which need no dependencies. create returns one shared
 * factory, held lazily in InstanceHolder, while every get still builds a new formatter.
 */
package com.talveto.pos.printer;

import dagger.internal.Factory;

public final class ReceiptFormatter_Factory implements Factory<ReceiptFormatter> {
  @Override
  public ReceiptFormatter get() {
    return newInstance();
  }

  public static ReceiptFormatter_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ReceiptFormatter newInstance() {
    return new ReceiptFormatter();
  }

  private static final class InstanceHolder {
    private static final ReceiptFormatter_Factory INSTANCE = new ReceiptFormatter_Factory();
  }
}

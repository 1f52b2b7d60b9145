/*
 * Lets the Hilt component set MainActivity's injected fields when asked.
 */
package com.talveto.pos.presentation;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}

/*
 * Declares the hook the component calls to fill the injected fields of PosForegroundService.
 */
package com.talveto.pos.service;

public interface PosForegroundService_GeneratedInjector {
  void injectPosForegroundService(PosForegroundService posForegroundService);
}

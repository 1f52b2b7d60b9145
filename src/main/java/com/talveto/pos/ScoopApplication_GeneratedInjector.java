/*
 * Single-method contract that SingletonC implements so it can inject a ScoopApplication.
 */
package com.talveto.pos;

public interface ScoopApplication_GeneratedInjector {
  void injectScoopApplication(ScoopApplication scoopApplication);
}

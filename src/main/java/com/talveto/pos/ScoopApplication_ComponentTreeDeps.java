/*
 * Empty final class with no fields, methods or constructors declared.
 */
package com.talveto.pos;

public final class ScoopApplication_ComponentTreeDeps {
}

/*
 * Declares a public final class with no fields, constructors or methods.
 */
package com.alroria.maha;

public final class EmptyMarker {
}

package com.alroria.maha;

/**
 * The catalog a StreamCatalogEntry belongs to. The code names only the type.
 */
final class StreamCatalog {
}

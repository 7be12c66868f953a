/*
 * Holds one stream's text fields and bitrate, defaulting to empty strings and zero, plus the
 * catalog it belongs to.
 */
package com.alroria.maha;

final class StreamCatalogEntry {
    final StreamCatalog catalog;
    String title = "";
    String artist = "";
    String imageUrl = "";
    String streamUrl = "";
    String description = "";
    String genre = "";
    int bitrate = 0;

    StreamCatalogEntry(StreamCatalog catalog) {
        this.catalog = catalog;
    }
}

package com.alroria.maha;

/**
 * One catalog stream entry. Text fields start empty and the bitrate starts at zero.
 */
final class StreamCatalogEntry {
    final StreamCatalog catalog;
    String title = "";
    String artist = "";
    String imageUrl = "";
    String streamUrl = "";
    String description = "";
    String genre = "";
    int bitrate = 0;

    private StreamCatalogEntry(StreamCatalog catalog) {
        this.catalog = catalog;
    }

    StreamCatalogEntry(StreamCatalog catalog, byte unused) {
        this(catalog);
    }
}

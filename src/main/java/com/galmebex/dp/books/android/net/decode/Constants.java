package com.galmebex.dp.books.android.net.decode;

/**
 * Constants including paths indicating locations of files in the project and other resources.
 */
public class Constants {
    /**
     * These are compile-time constants, so the Java compiler can drop code guarded by a false
     * flag. Changing one means a rebuild.
     */
    public static final boolean
            UDN_DEBUG = false // When set to true, debug logs are dumped.
                    , UDN_DEBUG_SHELF = false // Whether or not debug logs are dumped on bookshelf.
                    , UDN_DEBUG_READER = false // Whether or not debug logs are dumped on the reader.
                    , UDN_DEBUG_READER_WEB_VIEW = false // Whether or not debug logs are dumped to the reader's web view.
                    , UDN_DEBUG_SYNC = false // Whether or not debug logs are dumped on sync.
                    , UDN_DEBUG_JS = false
                    , UDN_READER_SPEEDUP = true;

    /**
     * Mark kind codes. Each kind has its own value, and 3 is not assigned to any of them.
     */
    public static final int MARK_TYPE_BOOKMARK = 0;
    public static final int MARK_TYPE_UNDERLINE = 1;
    public static final int MARK_TYPE_HIGHLIGHT = 2;
    public static final int MARK_TYPE_NOTE = 4;

    /**
     * Counted in whole days.
     */
    public static final int MAX_OFFLINE_DAYS = 30;
    /**
     * The location where the project is stored.
     */
    public static final String
            // Some paths:
            PATH_PROJECT = ""

            // Some directory names:
            , PATH_REPO_COVER = "covers" // Where the downloaded books' covers are located
            , PATH_REPO_ITEMS = "items" // Where the downloaded items are located
            , PATH_REPO_LICENSE = "licenses" // Where the licenses of downloaded books are located
            , PATH_REPO_MEDIA = "media" // Where the downloaded files (each for a book) are located
            , PATH_REPO_TEMPS = "tmp" // Where the temporary files are located
            , PATH_REPO_UNPACKS = "unpacks" // Where other temporary files are located
            , PATH_SERIALIZATION = "data" // Where the serializable objects are located
    ;

}

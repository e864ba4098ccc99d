/*
 * Bookmark store contract with a single add operation that returns a boolean.
 */
package com.pelnotix.browser.data.bookmark;

import com.pelnotix.browser.history.db.Bookmark;

public interface BookmarkDao {
    boolean add(Bookmark bookmark);
}

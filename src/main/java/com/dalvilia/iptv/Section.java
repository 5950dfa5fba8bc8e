/*
 * Immutable holder for three views of one grouped catalogue: the category list, the full item list
 * and a per-category map. The constructor passes each argument to Intrinsics.checkNotNullParameter, then stores the given
 * collections by reference rather than copying them.
 */
package com.dalvilia.iptv;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import java.util.Map;

/**
 * Grouped content: the category names, all items, and the items of each category.
 */
public final class Section<T> {
    private final List<String> cats;
    private final List<T> items;
    private final Map<String, List<T>> byCat;

    public Section(List<String> cats, List<? extends T> items, Map<String, ? extends List<? extends T>> byCat) {
        Intrinsics.checkNotNullParameter(cats, "cats");
        Intrinsics.checkNotNullParameter(items, "items");
        Intrinsics.checkNotNullParameter(byCat, "byCat");
        this.cats = cats;
        // Unchecked casts narrow the wildcard types, so callers may pass collections of a subtype
        // of T. Nothing here checks that the map's keys match cats.
        this.items = (List<T>) items;
        this.byCat = (Map<String, List<T>>) (Map) byCat;
    }

    public final Map<String, List<T>> getByCat() {
        return byCat;
    }

    public final List<String> getCats() {
        return cats;
    }

    public final List<T> getItems() {
        return items;
    }
}

package com.zalrevio.bindview;

import com.zalrevio.bindview.finder.Finder;

/**
 * Implemented by each generated {@code <Class>$$Injector}: fills target's annotated fields,
 * looking resources and views up through finder relative to parent.
 */
public interface Injector<T> {
    void inject(T target, Object parent, Finder finder);
}

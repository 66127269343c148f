package com.zalrevio.bindview;

import android.app.Activity;

import com.zalrevio.bindview.finder.Finder;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the generated {@code <Class>$$Injector} of an activity, found by name next to the class.
 */
public final class ViewInjector {

    private static final Finder FINDER = new Finder();
    private static final Map<Class<?>, Injector<Object>> INJECTORS = new HashMap<>();

    private ViewInjector() {
    }

    /**
     * Sets the activity's layout and fills its bound fields.
     *
     * @throws IllegalStateException when the class has no injector
     */
    public static void inject(Activity activity) {
        findInjector(activity.getClass()).inject(activity, activity, FINDER);
    }

    @SuppressWarnings("unchecked")
    private static synchronized Injector<Object> findInjector(Class<?> cls) {
        Injector<Object> injector = INJECTORS.get(cls);
        if (injector == null) {
            String name = cls.getName() + "$$Injector";
            try {
                injector = (Injector<Object>) Class.forName(name).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("cannot create injector " + name, e);
            }
            INJECTORS.put(cls, injector);
        }
        return injector;
    }
}

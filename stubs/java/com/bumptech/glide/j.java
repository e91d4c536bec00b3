package com.bumptech.glide;

import com.bumptech.glide.integration.a.c;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Glide's Registry (obfuscated name): which loader factory serves a model class. The
 * stand-in's only fetcher for URL models is the OkHttp one, so that is also the default.
 */
public class j {
    private final Map<Class<?>, c.a_2> factories = new HashMap<>();

    /** [replace] */
    public <Model, Data> j b(Class<Model> modelClass, Class<Data> dataClass, c.a_2 factory) {
        factories.put(modelClass, factory);
        return this;
    }

    synchronized c.a_2 factoryFor(Class<?> modelClass) {
        c.a_2 factory = factories.get(modelClass);
        if (factory == null) {
            factories.put(modelClass, factory = new c.a_2());
        }
        return factory;
    }
}

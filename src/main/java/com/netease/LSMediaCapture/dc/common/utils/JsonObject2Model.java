package com.netease.LSMediaCapture.dc.common.utils;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * Builds a model from a JSON object: each public field takes the value under its own name.
 */
public class JsonObject2Model {

    /**
     * Fields that the JSON lacks keep their defaults; a value of another type than its field
     * throws IllegalArgumentException.
     */
    public static <T> T toModel(JSONObject json, Class<T> clazz) throws Exception {
        // The class needs a no-argument constructor; a missing or inaccessible one throws.
        T model = clazz.getDeclaredConstructor().newInstance();
        // Only public fields, inherited ones included, are filled; others are ignored.
        for (Field field : clazz.getFields()) {
            if (json.has(field.getName())) {
                // Primitive fields unwrap and widen the value, so an Integer fills a long field,
                // but a Double in an int field throws.
                field.set(model, json.get(field.getName()));
            }
        }
        return model;
    }
}

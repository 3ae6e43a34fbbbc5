/*
 * Parses a JSON string into an instance of a given class with Gson, describing the target through
 * a hand-built ParameterizedType.
 */
package com.weather.local.forecast.channel.helper;

import com.google.gson.JsonSyntaxException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class JsonUtils {
    /**
     * Null input returns null. A JsonSyntaxException is printed, and null is returned as well.
     */
    public static <T> T fromJson(String string, Class<T> tClass) {
        if (string == null) {
            return null;
        }
        T data = null;
        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // Only JsonSyntaxException is caught; any other runtime exception from Gson reaches
            // the caller.
            data = gson.fromJson(string, new ParameterizedTypeImpl<>(tClass));
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * A ParameterizedType whose raw type and single type argument are the same class, with no
     * owner type. For a class Foo it stands for Foo<Foo>.
     */
    public static class ParameterizedTypeImpl<T> implements ParameterizedType {
        private Class<T> rawClass;

        public ParameterizedTypeImpl(Class<T> rawClass) {
            this.rawClass = rawClass;
        }

        @Override
        public Type[] getActualTypeArguments() {
            Type[] types = new Type[1];
            types[0] = rawClass;
            return types;
        }

        @Override
        public Type getRawType() {
            return rawClass;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }
    }
}

/*
 * Lazily builds one shared Gson that skips static and transient fields and writes byte arrays as
 * single Base64 strings instead of JSON number arrays. The first getGson call creates the
 * instance, and later calls return the same object. Base64Adapter handles both directions, so
 * serialized byte arrays can be read back.
 */
package com.melranex.shouter.util;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

public class GsonFactory {
    private static Gson gson;

    public static Gson getGson()  {
        if(gson == null) {
            gson = new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT)
                    .registerTypeAdapter(byte[].class, new Base64Adapter()).create();

        }

        return gson;
    }


    private static class Base64Adapter implements JsonDeserializer<byte[]>, JsonSerializer<byte[]> {
        @Override
        public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
            // NO_WRAP keeps the encoding on one line without a trailing newline, and decoding uses
            // the same flag.
            return new JsonPrimitive(Base64.encodeToString(src,Base64.NO_WRAP));
        }

        @Override
        public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
            return Base64.decode(json.getAsString(),Base64.NO_WRAP);
        }
    }
}

/*
 * Contract for the mapper built by MapperFactory: map turns an input into a Gson JsonObject.
 */
package ca.minotra.mapper.model;

import com.google.gson.JsonObject;

public interface JsonMapper {
    JsonObject map(Object csvString);

    public default String hello() {
        return "hello JsonMapper";
    }
}

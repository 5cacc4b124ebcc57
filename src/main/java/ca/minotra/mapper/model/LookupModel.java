/*
 * A named table that maps string keys to string values.
 */
package ca.minotra.mapper.model;

import java.util.Map;

public interface LookupModel {
    String getName();

    Map<String, String> getMap();
}

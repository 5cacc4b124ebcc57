/*
 * Describes a source by id, type and an array of field names.
 */
package ca.minotra.mapper.model;

public interface SourceModel {
    Long getId();

    String[] getField();

    String getType();
}

/*
 * Describes a target by id, type, fields, source and target names, a mandatory flag, and value,
 * format and validation expression strings.
 */
package ca.minotra.mapper.model;

public interface TargetModel {
    Long getId();
    String getType();
    String[] getField();
    Boolean getMandatory();
    String getTargetName();
    String getSourceName();
    String getExpression();
    String getFormatExpression();

    String getValidationExpression();
}

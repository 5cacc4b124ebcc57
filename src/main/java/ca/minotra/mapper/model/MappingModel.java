/*
 * Mapping definition passed to the JsonMapperImpl constructor, holding arrays of source, target
 * and lookup models.
 */
package ca.minotra.mapper.model;

public interface MappingModel {
    SourceModel[] getSourceModel();
    TargetModel[] getTargetModel();
    LookupModel[] getLookupModel();
}

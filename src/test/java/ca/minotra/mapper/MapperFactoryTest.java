/*
 * Checks that MapperFactory returns a mapper whose class was defined by MappingClassLoader, and
 * that the mapper converts a valid line and refuses bad ones with telling messages. The model has
 * source layouts of 1 and 4 fields and three targets. The id field is bound in the context but no
 * target outputs it.
 */
package ca.minotra.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import ca.minotra.mapper.loader.MappingClassLoader;
import ca.minotra.mapper.model.JsonMapper;
import ca.minotra.mapper.model.LookupModel;
import ca.minotra.mapper.model.MappingModel;
import ca.minotra.mapper.model.SourceModel;
import ca.minotra.mapper.model.TargetModel;

class MapperFactoryTest {
    record Source(Long getId, String[] getField, String getType) implements SourceModel {}

    record Target(Long getId, String getType, String[] getField, Boolean getMandatory, String getTargetName,
                  String getSourceName, String getExpression, String getFormatExpression,
                  String getValidationExpression) implements TargetModel {}

    record Lookup(String getName, Map<String, String> getMap) implements LookupModel {}

    record Model(SourceModel[] getSourceModel, TargetModel[] getTargetModel,
                 LookupModel[] getLookupModel) implements MappingModel {}

    private final JsonMapper mapper = MapperFactory.getJsonMapper(new Model(
            new SourceModel[] {
                    new Source(1L, new String[] {"id"}, "csv"),
                    new Source(2L, new String[] {"id", "name", "country", "amount"}, "csv")},
            new TargetModel[] {
                    new Target(1L, "string", null, true, "name", "name", null, "value.toUpperCase()", null),
                    new Target(2L, "string", null, false, "country", null, "countries[country]", null, null),
                    new Target(3L, "number", null, true, "amount", "amount", null, null, "value > 0.0")},
            new LookupModel[] {new Lookup("countries", Map.of("CA", "Canada"))}));

    @Test
    void mapsLineThroughLoaderDefinedMapper() {
        assertTrue(mapper.getClass().getClassLoader() instanceof MappingClassLoader);
        // "Smith, Ann" is quoted, so it stays one value and the format upper-cases it. CA is
        // looked up to Canada, and "12.5" becomes the number 12.5. No id key appears because no
        // target names it.
        assertEquals("{\"name\":\"SMITH, ANN\",\"country\":\"Canada\",\"amount\":12.5}",
                mapper.map("7,\"Smith, Ann\",CA,12.5").toString());
    }

    @Test
    void refusesBadLines() {
        // A blank name fails the mandatory check, and the message carries the target name.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> mapper.map("7, ,CA,1"))
                .getMessage().contains("name"));
        // -1 fails "value > 0.0", and the message quotes the validation expression.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> mapper.map("7,Ann,CA,-1"))
                .getMessage().contains("value > 0.0"));
        // Two values match neither the 1-field nor the 4-field layout.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> mapper.map("7,Ann"))
                .getMessage().contains("2 fields"));
    }
}

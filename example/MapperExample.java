/*
 * Builds a mapping model in memory from records, gets a JSON mapper for it from MapperFactory, and
 * maps each line of standard input, printing either the JSON or the refusal. Each record names its
 * components after the model interface's getter methods, so the generated accessors are the
 * interface methods. A refused line does not end the run because each RuntimeException is caught
 * per line.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

import ca.minotra.mapper.MapperFactory;
import ca.minotra.mapper.model.JsonMapper;
import ca.minotra.mapper.model.LookupModel;
import ca.minotra.mapper.model.MappingModel;
import ca.minotra.mapper.model.SourceModel;
import ca.minotra.mapper.model.TargetModel;

/**
 * Maps each CSV line of standard input (id,name,country,amount) to JSON and prints it, or the
 * error for a line that is refused.
 */
public class MapperExample {
    record Source(Long getId, String[] getField, String getType) implements SourceModel {}

    record Target(Long getId, String getType, String[] getField, Boolean getMandatory, String getTargetName,
                  String getSourceName, String getExpression, String getFormatExpression,
                  String getValidationExpression) implements TargetModel {}

    record Lookup(String getName, Map<String, String> getMap) implements LookupModel {}

    record Model(SourceModel[] getSourceModel, TargetModel[] getTargetModel,
                 LookupModel[] getLookupModel) implements MappingModel {}

    public static void main(String[] args) throws Exception {
        // Only one source layout is given, so only lines with exactly four CSV values are
        // accepted. The country target has no source name; it takes countries[country] from the
        // lookup, so CA gives Canada. It is not mandatory, so an unknown code may yield JSON null.
        // Amount must pass value > 0.0.
        MappingModel model = new Model(
                new SourceModel[] {new Source(1L, new String[] {"id", "name", "country", "amount"}, "csv")},
                new TargetModel[] {
                        new Target(1L, "string", null, true, "customerId", "id", null, null, null),
                        new Target(2L, "string", null, true, "name", "name", null, "value.trim().toUpperCase()", null),
                        new Target(3L, "string", null, false, "country", null, "countries[country]", null, null),
                        new Target(4L, "number", null, true, "amount", "amount", null, null, "value > 0.0")},
                new LookupModel[] {new Lookup("countries", Map.of("CA", "Canada", "FR", "France"))});
        // The mapper is built once and reused for every line, so the model must be complete before
        // this call.
        JsonMapper mapper = MapperFactory.getJsonMapper(model);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // readLine returns null at end of input, which ends the loop; an IOException leaves main
        // through its throws clause.
        for (String line; (line = in.readLine()) != null; ) {
            try {
                System.out.println(mapper.map(line));
            } catch (RuntimeException e) {
                // Mapping refusals are IllegalArgumentException, and a bad number raises
                // NumberFormatException; both are printed here with the error prefix.
                System.out.println("error: " + e.getMessage());
            }
        }
    }
}

/*
 * Parses a CSV line with Commons CSV, chooses the first source layout whose field count equals the
 * number of values, and binds each field name to its value in a JEXL context together with each
 * lookup map under its name. Each target then takes its value from its expression, or else from
 * the field named by its source name. It checks that the value is present if mandatory, validates
 * and formats it with the value bound as "value", and adds it to the JSON under its target name,
 * converted by its type. Targets run in model order over one shared context, so "value" from one
 * target stays set when the next target's value is null.
 */
package ca.minotra.parser.mapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.lang3.StringUtils;

import ca.minotra.mapper.model.JsonMapper;
import ca.minotra.mapper.model.LookupModel;
import ca.minotra.mapper.model.MappingModel;
import ca.minotra.mapper.model.SourceModel;
import ca.minotra.mapper.model.TargetModel;
import ca.minotra.mapper.util.PrintUtil;

/**
 * Maps one CSV line to JSON by a MappingModel. The source layout is chosen by the line's number
 * of values; value, format and validation expressions are JEXL.
 */
public class JsonMapperImpl implements JsonMapper {
    private final MappingModel model;
    private final JexlEngine jexl = new JexlBuilder().create();

    public JsonMapperImpl(MappingModel model) {
        this.model = model;
    }

    @Override
    public JsonObject map(Object csvString) {
        List<String> values = parse(csvString.toString());
        // Example: "7,Ann" parses to 2 values, and with layouts of 1 and 4 fields layout throws
        // "no source layout has 2 fields". An empty line parses to no record, giving size 0.
        String[] names = layout(values.size()).getField();
        JexlContext context = new MapContext();
        for (int i = 0; i < names.length; i++) {
            context.set(names[i], values.get(i));
        }
        // Lookups are bound after the fields, so a lookup named like a field hides that field in
        // the context.
        for (LookupModel lookup : model.getLookupModel()) {
            context.set(lookup.getName(), lookup.getMap());
        }
        JsonObject json = new JsonObject();
        for (TargetModel target : model.getTargetModel()) {
            // An expression takes precedence over the source name when both are set.
            Object value = StringUtils.isNotBlank(target.getExpression())
                    ? evaluate(target.getExpression(), context)
                    : context.get(target.getSourceName());
            // This check runs before formatting, so a blank raw value fails even if the format
            // expression would fill it. Example: "7, ,CA,1" leaves the name as " ", which is
            // blank.
            if (Boolean.TRUE.equals(target.getMandatory()) && (value == null || StringUtils.isBlank(value.toString()))) {
                throw new IllegalArgumentException("mandatory value missing for " + target.getTargetName());
            }
            if (value != null) {
                context.set("value", value);
                // Only a Boolean TRUE result passes; any other result, including a non-boolean
                // one, is a failure.
                if (StringUtils.isNotBlank(target.getValidationExpression())
                        && !Boolean.TRUE.equals(evaluate(target.getValidationExpression(), context))) {
                    throw new IllegalArgumentException(target.getTargetName() + " fails validation " + target.getValidationExpression());
                }
                // Formatting comes after validation, so validation sees the raw value;
                // "value.trim().toUpperCase()" turns " ann " into "ANN".
                if (StringUtils.isNotBlank(target.getFormatExpression())) {
                    value = evaluate(target.getFormatExpression(), context);
                }
            }
            PrintUtil.print(1, target.getTargetName() + "=" + value);
            json.add(target.getTargetName(), toJson(target.getType(), value));
        }
        return json;
    }

    private static List<String> parse(String line) {
        // The default format keeps a quoted field with commas as one value, and only the first
        // record is used.
        try (CSVParser parser = CSVParser.parse(line, CSVFormat.DEFAULT)) {
            List<CSVRecord> records = parser.getRecords();
            return records.isEmpty() ? List.of() : records.get(0).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Layouts are tried in model order, so when two share a field count the first one wins.
     */
    private SourceModel layout(int size) {
        for (SourceModel source : model.getSourceModel()) {
            if (source.getField().length == size) {
                return source;
            }
        }
        throw new IllegalArgumentException("no source layout has " + size + " fields");
    }

    private Object evaluate(String expression, JexlContext context) {
        return jexl.createExpression(expression).evaluate(context);
    }

    /**
     * Null becomes JSON null for every type. Any type other than number or boolean, including a
     * null type, is written as a string.
     */
    private static JsonElement toJson(String type, Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if ("number".equals(type)) {
            // A string such as " 12.5" is trimmed and becomes BigDecimal 12.5; non-numeric text
            // throws NumberFormatException.
            return new JsonPrimitive(value instanceof Number ? (Number) value : new BigDecimal(value.toString().trim()));
        }
        if ("boolean".equals(type)) {
            // Boolean.valueOf gives true only for "true" in any case; any other text becomes
            // false.
            return new JsonPrimitive(value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString().trim()));
        }
        return new JsonPrimitive(value.toString());
    }
}

/*
 * Logs a message at debug level, indented two spaces per level, with line breaks turned into
 * spaces so that it stays on one line.
 */
package ca.minotra.mapper.util;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrintUtil {

    public static void print(int indent, String message) {
        log.debug(PrintUtil.space(indent)+message.replaceAll("\\r|\\n", " "));
    }

    private static String space(int indent) {
        return "  ".repeat(indent);
    }
}

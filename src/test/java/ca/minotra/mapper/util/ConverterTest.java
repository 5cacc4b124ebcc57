/*
 * Tests Converter.main, which takes a workbook path and a sheet name. Each test writes a small
 * XLSX workbook with Apache POI into a temporary directory and checks the CSV file written beside
 * it. The tests cover quoting, blank and absent cells, replacing only the .xlsx ending of the file
 * name, and the error for an unknown sheet.
 */
package ca.minotra.mapper.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConverterTest {
    @TempDir
    Path dir;

    private Path writeBook() throws Exception {
        return writeBook(dir.resolve("book.xlsx"));
    }

    /**
     * Row 0 holds two headers. Row 1 holds only one blank cell. Row 2 has cells in columns 1 and 2
     * and no cell in column 0.
     */
    private Path writeBook(Path book) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(book)) {
            Sheet sheet = workbook.createSheet("Sheet1");
            Row header = sheet.createRow(0);
            header.createCell(0).setCellValue("name");
            header.createCell(1).setCellValue("note, with comma");
            sheet.createRow(1).createCell(0).setBlank();
            Row data = sheet.createRow(2);
            data.createCell(1).setCellValue("b");
            data.createCell(2).setCellValue(42);
            workbook.write(out);
        }
        return book;
    }

    @Test
    void writesSheetAsCsvBesideWorkbook() throws Exception {
        Path book = writeBook();
        Converter.main(new String[] {book.toString(), "Sheet1"});
        // The header with a comma is quoted, and the row holding only a blank cell yields no line.
        // The absent first cell of row 2 is written as "", and 42 is written without a decimal
        // part. Lines end with CRLF.
        assertEquals("name,\"note, with comma\"\r\n\"\",b,42\r\n", Files.readString(dir.resolve("book.csv")));
    }

    @Test
    void onlyTheXlsxEndingIsReplaced() throws Exception {
        // The folder name contains xlsx, yet only the file's own ending is replaced, so the CSV
        // lands at old_xlsx/book.csv.
        Path inFolder = writeBook(Files.createDirectory(dir.resolve("old_xlsx")).resolve("book.xlsx"));
        Converter.main(new String[] {inFolder.toString(), "Sheet1"});
        assertTrue(Files.exists(dir.resolve("old_xlsx/book.csv")));

        // A workbook with no ending must stay byte-for-byte unchanged, so the CSV goes to book.csv
        // instead of overwriting the input.
        Path noEnding = writeBook(dir.resolve("book"));
        byte[] before = Files.readAllBytes(noEnding);
        Converter.main(new String[] {noEnding.toString(), "Sheet1"});
        assertArrayEquals(before, Files.readAllBytes(noEnding));
        assertTrue(Files.readString(dir.resolve("book.csv")).startsWith("name,"));
    }

    @Test
    void unknownSheetIsNamedInError() throws Exception {
        Path book = writeBook();
        // The refusal for an unknown sheet must name the requested sheet.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> Converter.main(new String[] {book.toString(), "Missing"}));
        assertTrue(e.getMessage().contains("Missing"));
    }
}

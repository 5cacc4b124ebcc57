/*
 * Converts one named sheet of a spreadsheet file to a CSV file beside it, and runs from main with
 * the file name and the sheet name. The constructor calls toCSV, which copies the input, opens the
 * copy as a workbook, and writes the cells of each non-empty row as their displayed text through a
 * CSVPrinter.
 */
package ca.minotra.mapper.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class Converter {

    private Converter(String filename, String sheetName) throws IOException {
        System.out.println("converting: "+filename+" sheet: "+sheetName);

        toCSV(filename, sheetName);
    }

    private void toCSV(String filename, String sheetName) throws IOException {
        // the workbook is read from a copy of the file
        String filecopy = filename.replaceFirst("(\\.xlsx)?$", ".copy.xlsx");
        // The regex replaces a trailing .xlsx, or appends to a name without one: data.xlsx gives
        // data.copy.xlsx and data.csv, while report.xls gives report.xls.copy.xlsx and
        // report.xls.csv.
        String filecsv = filename.replaceFirst("(\\.xlsx)?$", ".csv");
        // An existing copy is overwritten, and FileWriter also overwrites an existing CSV.
        Files.copy(Paths.get(filename), Paths.get(filecopy), StandardCopyOption.REPLACE_EXISTING);
        // The resources close in reverse order on exit, so when the sheet is missing, the CSV file
        // already created is left empty.
        try (Workbook workbook = WorkbookFactory.create(new File(filecopy));
             FileWriter fileWriter = new FileWriter(filecsv);
             BufferedWriter writer = new BufferedWriter(fileWriter);
             CSVPrinter csvPrinter = new CSVPrinter(writer, CSVFormat.DEFAULT)) {
            Sheet sheet = workbook.getSheet(sheetName);
            if (sheet == null) {
                throw new IllegalArgumentException("no sheet named " + sheetName + " in " + filename);
            }
            DataFormatter formatter = new DataFormatter();
            for (Row row : sheet) {
                if(checkIfRowIsEmpty(row)) {
                    continue;
                }
                // getLastCellNum is one past the last cell index, and the loop starts at column 0
                // rather than the first cell, so leading empty columns keep their positions and
                // missing cells print as empty fields. Rows are not padded, so their field counts
                // can differ.
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                    // DataFormatter returns the text as the cell displays it, such as formatted
                    // numbers and dates, not the raw stored value.
                    String cellValue = formatter.formatCellValue(cell);
                    csvPrinter.print(cellValue);
                }
                csvPrinter.println();
            }
            csvPrinter.flush();
        }
    }

    /** Check if row is empty */
    private boolean checkIfRowIsEmpty(Row row) {
        if (row == null) {
            return true;
        }
        // A row with no cells reports -1 here.
        if (row.getLastCellNum() <= 0) {
            return true;
        }
        for (int cellNum = row.getFirstCellNum(); cellNum < row.getLastCellNum(); cellNum++) {
            Cell cell = row.getCell(cellNum);
            // A cell counts only if it exists, is not BLANK and has non-whitespace text, so rows
            // of blank or space-only cells are skipped.
            if (cell != null && cell.getCellType() != CellType.BLANK && StringUtils.isNotBlank(cell.toString())) {
                return false;
            }
        }
        return true;
    }

    public static void main(String[] args) throws IOException {
        // args[0] is the workbook path and args[1] is the sheet name; fewer arguments throw
        // ArrayIndexOutOfBoundsException.
        new Converter(args[0], args[1]);
    }
}

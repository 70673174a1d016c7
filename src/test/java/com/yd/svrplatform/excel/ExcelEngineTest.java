/*
 * Tests for ExcelEngine. Most cases build a template workbook in memory, save it to a temporary
 * folder through engine(), fill it with createExcel and read the output back with HSSF. Template
 * rows come from row(), which stores every value as a text cell; tests then overwrite single cells
 * where a number or boolean is wanted. Results are checked with assertRow, where a String means
 * text, an Integer a numeric value and null an absent cell, and merged regions are compared as a
 * list or by membership.
 */
package com.yd.svrplatform.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test builds its template in {@link #template}, fills it through createExcel and reads the written file back.
 */
public class ExcelEngineTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit creates a new test instance for each test, so each test starts from an empty template.
	 */
	private HSSFWorkbook template = new HSSFWorkbook();
	private HSSFSheet templateSheet = template.createSheet("T");

	@Test
	public void staticValuesComeFromTheSheetThenTheGlobalDataAndNumbersStayNumbers() throws Exception {
		// A cell may mix several <%=key%> placeholders with literal text, as in <%=b%>-<%=c%>.
		row(0, "<%=a%>", "<%=b%>-<%=c%>", "<%=n%>", "<%=d%>", "<%=unknown%>");
		// A boolean cell holds no placeholder and must come through unchanged.
		templateSheet.getRow(0).createCell(5).setCellValue(true);
		ExcelEngine engine = engine();
		ExcelSheet sheet = new ExcelSheet();
		sheet.setData("a", "sheet");
		sheet.setData("n", "42");
		sheet.setData("d", "3.5");
		engine.addSheet(sheet);
		// a is set both on the sheet and on the engine, and the sheet's value is expected to win.
		engine.setData("a", "global");
		engine.setData("b", "1");
		// c is passed as an Integer but is expected to be substituted as text, giving 1-2.
		engine.setData("c", 2);

		HSSFRow row = create(engine).getSheetAt(0).getRow(0);
		assertEquals("sheet", row.getCell(0).getStringCellValue());
		assertEquals("1-2", row.getCell(1).getStringCellValue());
		// Values that look like an integer or a decimal are expected as numeric cells, and an
		// unknown key is replaced by nothing.
		assertEquals(42, row.getCell(2).getNumericCellValue(), 0);
		assertEquals(3.5, row.getCell(3).getNumericCellValue(), 0);
		assertEquals("", row.getCell(4).getStringCellValue());
		assertTrue(row.getCell(5).getBooleanCellValue());
	}

	@Test
	public void theLoopRowIsRepeatedPerRecordAndTheRowsBelowMoveDownOrIsClearedWithoutRecords() throws Exception {
		row(0, "Name", "Qty");
		// Row 1 is the loop row: <%=[#]n%> takes field n of each record, counting from 1.
		row(1, "<%=[#]1%>", "<%=[#]2%>");
		row(2, "Total", "");
		// The merged Total row lies below the loop row and has to move down with it.
		templateSheet.addMergedRegion(new CellRangeAddress(2, 2, 0, 1));
		ExcelEngine engine = engine();
		// The first sheet gets three records; the second, built from the same template, gets none.
		engine.addSheet(sheet(area(records("pen", "3"), records("ink", "7"), records("cap", "1"))));
		engine.addSheet(sheet(area()));

		HSSFWorkbook workbook = create(engine);
		HSSFSheet sheet = workbook.getSheetAt(0);
		// Three records fill rows 1 to 3 in place of the one loop row, which moves Total and its
		// merged region from row 2 to row 4; record fields such as "3" come out as numbers.
		assertRow(sheet, 1, "pen", 3);
		assertRow(sheet, 2, "ink", 7);
		assertRow(sheet, 3, "cap", 1);
		assertRow(sheet, 4, "Total", "");
		assertEquals(Arrays.asList(new CellRangeAddress(4, 4, 0, 1)), sheet.getMergedRegions());
		sheet = workbook.getSheetAt(1);
		// With no records the loop row stays with its placeholders cleared, and Total stays at row
		// 2.
		assertRow(sheet, 1, "", "");
		assertRow(sheet, 2, "Total", "");
		assertEquals(Arrays.asList(new CellRangeAddress(2, 2, 0, 1)), sheet.getMergedRegions());
	}

	@Test
	public void dynamicTitlesWidenTheTableOverTwoTitleRows() throws Exception {
		row(0, "Sales", "", "Units");
		templateSheet.getRow(0).getCell(1).setCellValue(2026);
		// Row 1 holds the dynamic title marker [loop_t], and row 2 is the loop row, where [loop_c]
		// marks the dynamic data columns.
		row(1, "", "<%=[loop_t]%>", "");
		templateSheet.getRow(1).getCell(0).setCellValue(1);
		row(2, "<%=[#]1%>", "<%=[loop_c]%>", "<%=[#]2%>");
		ExcelEngine engine = engine();
		// Each record has five fields: the first two feed [#]1 and [#]2, and the last three fill
		// the three dynamic columns.
		TableArea area = area(records("1", "9", "10", "20", "30"), records("2", "8", "11", "21", "31"));
		// Q2 spans one column and both header rows, Q1 spans two columns of header row 1, and Jan
		// and Feb sit under Q1 in header row 2, which makes three dynamic columns.
		area.getTitles().add(new TableTitle("Q2", 1, 1, 2));
		area.getTitles().add(new TableTitle("Q1", 1, 2, 1));
		area.getTitles().add(new TableTitle("Jan", 2, 1, 1));
		area.getTitles().add(new TableTitle("Feb", 2, 1, 1));
		// The test expects 0 to center the first dynamic column and 1 to right-align the second.
		area.setDataAlign(new int[] { 0, 1 });
		engine.addSheet(sheet(area));

		HSSFSheet sheet = create(engine).getSheetAt(0);
		// The one marker column widens into three, so Units moves from column 2 to 4, and the
		// dynamic cells hold text while [#] fields hold numbers.
		assertRow(sheet, 0, "Sales", 2026, "", 2026, "Units");
		assertRow(sheet, 1, 1, "Q2", "Q1", "", "");
		assertRow(sheet, 2, "", "", "Jan", "Feb");
		assertRow(sheet, 3, 1, "10", "20", "30", 9);
		assertRow(sheet, 4, 2, "11", "21", "31", 8);
		List<CellRangeAddress> regions = sheet.getMergedRegions();
		// Five regions: the header cell above the titles across columns 1 to 3, column 0 and the
		// last column over both title rows, Q2 over both title rows, and Q1 across columns 2 and
		// 3.
		assertEquals(5, regions.size());
		assertTrue(regions.contains(new CellRangeAddress(0, 0, 1, 3)));
		assertTrue(regions.contains(new CellRangeAddress(1, 2, 0, 0)));
		assertTrue(regions.contains(new CellRangeAddress(1, 2, 1, 1)));
		assertTrue(regions.contains(new CellRangeAddress(1, 1, 2, 3)));
		assertTrue(regions.contains(new CellRangeAddress(1, 2, 4, 4)));
		assertEquals(HorizontalAlignment.CENTER, sheet.getRow(4).getCell(1).getCellStyle().getAlignmentEnum());
		assertEquals(HorizontalAlignment.RIGHT, sheet.getRow(4).getCell(2).getCellStyle().getAlignmentEnum());
	}

	@Test
	public void alignedAreasMoveAcrossTheWidthOfTheWidestArea() throws Exception {
		// Three areas with loop rows 0, 2 and 4; the first is four columns wide and sets the width
		// the others align within.
		row(0, "<%=[#]1%>", "<%=[#]2%>", "<%=[#]3%>", "<%=[#]4%>");
		row(2, "<%=[#]1%>", "<%=[#]2%>");
		row(4, "<%=[#]1%>", "<%=[#]2%>");
		ExcelEngine engine = engine();
		TableArea centered = area(records("e", "f"), records("g", "h"));
		// Centered within 4 columns, a 2-column area shifts right by (4-2)/2 = 1; right-aligned,
		// it shifts by 4-2 = 2.
		centered.setAlignCenter();
		TableArea right = area(records("i", "j"));
		right.setAlignRight();
		engine.addSheet(sheet(area(records("a", "b", "c", "d")), centered, right));

		HSSFSheet sheet = create(engine).getSheetAt(0);
		assertRow(sheet, 0, "a", "b", "c", "d");
		assertRow(sheet, 2, null, "e", "f");
		assertRow(sheet, 3, null, "g", "h");
		// The centered area's second record pushes the last loop row from 4 to 5.
		assertRow(sheet, 5, null, null, "i", "j");
	}

	@Test
	public void aSecondSheetIsCopiedFromTheTemplateAndFilledWithItsOwnData() throws Exception {
		row(0, "<%=name%>", "");
		row(1, "<%=[#]1%>", "<%=[#]2%>");
		// The merged title row has to appear in the second sheet with its region.
		templateSheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));
		ExcelEngine engine = engine();
		// Each ExcelSheet has its own name and its own value for the same key, name.
		ExcelSheet first = sheet(area(records("x", "y")));
		first.setSheetName("First");
		first.setData("name", "one");
		ExcelSheet second = sheet(area(records("p", "q"), records("r", "s")));
		second.setSheetName("Second");
		second.setData("name", "two");
		engine.addSheet(first);
		engine.addSheet(second);

		HSSFWorkbook workbook = create(engine);
		assertEquals("First", workbook.getSheetName(0));
		assertRow(workbook.getSheetAt(0), 1, "x", "y");
		HSSFSheet sheet = workbook.getSheet("Second");
		// The second sheet is filled from the template with its own data, and its merged region
		// stays on row 0 above the loop row.
		assertRow(sheet, 0, "two", "");
		assertRow(sheet, 1, "p", "q");
		assertRow(sheet, 2, "r", "s");
		assertEquals(Arrays.asList(new CellRangeAddress(0, 0, 0, 1)), sheet.getMergedRegions());
	}

	@Test
	public void aMissingTemplateGivesNull() throws Exception {
		// A template file that does not exist makes createExcel return null instead of throwing.
		assertNull(new ExcelEngine(folder.getRoot().getPath(), "missing.xls", new File(folder.getRoot(), "out.xls")).createExcel());
	}

	private void row(int index, String... values) {
		// Creates the row anew, replacing any earlier row at that index, with each value as a text
		// cell from column 0 onward.
		HSSFRow row = templateSheet.createRow(index);
		for (int i = 0; i < values.length; i++) {
			row.createCell(i).setCellValue(values[i]);
		}
	}

	/** Writes the template built so far and returns an engine on it. */
	private ExcelEngine engine() throws Exception {
		// The template is saved at this point, so cells changed after engine() is called never
		// reach the engine.
		try (OutputStream out = new FileOutputStream(new File(folder.getRoot(), "template.xls"))) {
			template.write(out);
		}
		return new ExcelEngine(folder.getRoot().getPath(), "template.xls", new File(folder.getRoot(), "out.xls"));
	}

	private static HSSFWorkbook create(ExcelEngine engine) throws Exception {
		File file = engine.createExcel();
		// The output file has to exist before it is read back.
		assertNotNull(file);
		try (InputStream in = new FileInputStream(file)) {
			return new HSSFWorkbook(in);
		}
	}

	private static String[] records(String... values) {
		return values;
	}

	private static TableArea area(String[]... records) {
		// Each area uses TableArea(1) and keeps the records in the given order.
		TableArea area = new TableArea(1);
		area.setData(Arrays.asList(records));
		return area;
	}

	private static ExcelSheet sheet(TableArea... areas) {
		// A sheet with no name and no static data; its areas are in the given order, which matches
		// the order of the loop rows in the template.
		ExcelSheet sheet = new ExcelSheet();
		sheet.getTableArea().addAll(Arrays.asList(areas));
		return sheet;
	}

	/** Strings are text cells, numbers numeric cells, null an absent cell. */
	private static void assertRow(HSSFSheet sheet, int index, Object... values) {
		// The row must exist; only the first values.length cells are checked, and trailing cells
		// are ignored.
		HSSFRow row = sheet.getRow(index);
		for (int i = 0; i < values.length; i++) {
			HSSFCell cell = row.getCell(i);
			if (values[i] == null) {
				assertNull(cell);
			} else if (values[i] instanceof String) {
				assertEquals(values[i], cell.getStringCellValue());
			} else {
				// A non-string expectation must be an Integer, since it is cast before comparing.
				assertEquals(((Integer) values[i]).doubleValue(), cell.getNumericCellValue(), 0);
			}
		}
	}
}

package com.yd.svrplatform.excel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * README example: fills the template named on the command line and prints the output path.
 * Arguments: template directory, template file name, output file.
 */
public class ExcelEngineExample {
	public static void main(String[] args) {
		ExcelEngine engine = new ExcelEngine(args[0], args[1], new File(args[2]));
		engine.setData("title", "Stationery order");
		engine.setData("date", "2026-12-12");

		ExcelSheet sheet = new ExcelSheet();
		sheet.setSheetName("Order");
		List<String[]> records = new ArrayList<String[]>();
		// Each String[] is one record; its values fill [#]1, [#]2 and [#]3 in order.
		records.add(new String[] { "Pen", "3", "1.50" });
		records.add(new String[] { "Ink", "2", "4.20" });
		records.add(new String[] { "Paper", "10", "0.80" });
		TableArea area = new TableArea(1);
		area.setData(records);
		sheet.getTableArea().add(area);
		engine.addSheet(sheet);

		// Prints null when the template file is not found, as createExcel then returns null.
		System.out.println(engine.createExcel());
	}
}

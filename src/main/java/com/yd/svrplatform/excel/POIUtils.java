/*
 * Low-level HSSF helpers for filling templates. They copy a whole sheet or a single row (style,
 * value, height and merged regions), insert rows, shift a block of cells to the right and look up
 * the merged region under a cell. Merged regions are the common concern: insertRow and
 * moveSheetArea remove the regions inside the range they move and re-add them at the new
 * coordinates, because neither shiftRows nor cell copying carries them along. Cell copying runs
 * through copyRow and copyCell, while getRow and getCell create missing rows and cells on demand.
 */
package com.yd.svrplatform.excel;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * HSSF工作表的复制、插入行、移动区域及合并单元格处理
 *
 */
public class POIUtils {

	/**
	 * 复制工作表的行、单元格、样式、行高、列宽及合并单元格
	 */
	public static void copySheet(HSSFWorkbook workbook, HSSFSheet from, HSSFSheet to, boolean copyValue) {
		// Tracks the widest row, so widths are copied for each column any row uses. getLastCellNum
		// is one past the last index: a row with cells 0 to 4 gives 5, and the loop covers 0 to 4.
		int colCount = 0;
		for (Row row : from) {
			// Rows keep their index in the target; absent source rows are not visited and stay
			// absent.
			copyRow((HSSFRow) row, to.createRow(row.getRowNum()), copyValue);
			colCount = Math.max(colCount, row.getLastCellNum());
		}
		for (int i = 0; i < colCount; i++) {
			to.setColumnWidth(i, from.getColumnWidth(i));
		}
		for (CellRangeAddress region : from.getMergedRegions()) {
			// copy() gives the target its own region object instead of sharing the source's.
			to.addMergedRegion(region.copy());
		}
	}

	/**
	 * 把一行的单元格（样式及值）、行高及行内的合并单元格复制到另一行
	 */
	public static void copyRowWithRegion(HSSFSheet sheet, HSSFWorkbook workbook, int fromRow, int toRow) {
		// Copying a row onto itself would also add duplicates of its merged regions, so it is
		// skipped.
		if (fromRow == toRow) {
			return;
		}
		// The source row must exist; the target row is created if it is missing.
		copyRow(sheet.getRow(fromRow), getRow(sheet, toRow), true);
		for (CellRangeAddress region : sheet.getMergedRegions()) {
			// Only regions lying wholly in the source row are repeated. For example, a region over
			// columns 0 to 1 of row 2, copied to row 5, adds columns 0 to 1 of row 5; regions
			// spanning several rows are left alone.
			if (region.getFirstRow() == fromRow && region.getLastRow() == fromRow) {
				sheet.addMergedRegion(new CellRangeAddress(toRow, toRow, region.getFirstColumn(), region.getLastColumn()));
			}
		}
	}

	/**
	 * @return 包含此单元格的合并单元格，没有时为null
	 */
	public static CellRangeAddress regionContainsCell(HSSFSheet sheet, HSSFCell cell) {
		// Returns the first region, in the sheet's order, that contains the cell.
		return getRegion(sheet, cell.getRowIndex(), cell.getColumnIndex());
	}

	/**
	 * @return 合并单元格首格的文本
	 */
	public static String getRegionValue(HSSFSheet sheet, int row, int col) {
		CellRangeAddress region = getRegion(sheet, row, col);
		// A cell inside a merged region is read from the region's top-left cell: asking for (3,2)
		// in a region over rows 2 to 4 and columns 1 to 3 reads (2,1).
		if (region != null) {
			row = region.getFirstRow();
			col = region.getFirstColumn();
		}
		// Gives the text as DataFormatter displays it; the row must exist.
		return new DataFormatter().formatCellValue(sheet.getRow(row).getCell(col));
	}

	public static void removeMergedRegion(HSSFSheet sheet, CellRangeAddress region) {
		// Removes at most one region equal to the given one, searching from the last index.
		for (int i = sheet.getNumMergedRegions() - 1; i >= 0; i--) {
			if (sheet.getMergedRegion(i).equals(region)) {
				sheet.removeMergedRegion(i);
				return;
			}
		}
	}

	/**
	 * 在startRow处插入rows行，每行带上一行的单元格及样式
	 */
	public static void insertRow(HSSFWorkbook workbook, HSSFSheet sheet, int startRow, int rows) {
		// A zero or negative count leaves the sheet untouched.
		if (rows < 1) {
			return;
		}
		// shiftRows会丢掉移动范围内的合并单元格，先移除，移动后再加回
		List<CellRangeAddress> regions = removeMergedRegions(sheet, startRow, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
		// When startRow is past the last row nothing needs to move, so shiftRows is skipped.
		if (startRow <= sheet.getLastRowNum()) {
			// true makes the row heights move with the shifted rows.
			sheet.shiftRows(startRow, sheet.getLastRowNum(), rows, true, false);
		}
		for (CellRangeAddress region : regions) {
			// Lifted regions come back offset by the count: one on row 4 with rows=3 returns on
			// row 7.
			sheet.addMergedRegion(new CellRangeAddress(region.getFirstRow() + rows, region.getLastRow() + rows,
					region.getFirstColumn(), region.getLastColumn()));
		}
		// The row above startRow supplies styles and height; when there is none, the new rows stay
		// empty.
		HSSFRow above = sheet.getRow(startRow - 1);
		for (int i = 0; i < rows; i++) {
			HSSFRow row = sheet.createRow(startRow + i);
			if (above != null) {
				// copyValue false copies styles and height only, so the inserted rows carry no
				// values.
				copyRow(above, row, false);
			}
		}
	}

	/**
	 * 把区域内的单元格连同样式及合并单元格右移n列
	 */
	public static void moveSheetArea(HSSFSheet sheet, int firstRow, int lastRow, int firstCol, int lastCol, int n) {
		// n below 1 leaves the sheet untouched; there is no leftward move.
		if (n < 1) {
			return;
		}
		// Regions wholly inside the block are lifted out now and put back shifted by n at the end;
		// regions crossing the block's edge do not move.
		List<CellRangeAddress> regions = removeMergedRegions(sheet, firstRow, lastRow, firstCol, lastCol);
		for (int i = firstRow; i <= lastRow; i++) {
			HSSFRow row = sheet.getRow(i);
			if (row == null) {
				continue;
			}
			// Columns go from right to left so that no cell is overwritten before it has moved.
			// With n=1 over columns 2 to 4, column 4 goes to 5 before 3 goes to 4, and 2 goes to 3
			// last.
			for (int j = lastCol; j >= firstCol; j--) {
				HSSFCell cell = row.getCell(j);
				if (cell != null) {
					// The target may lie beyond lastCol, and an existing cell there is
					// overwritten.
					copyCell(cell, getCell(row, j + n), true);
					// After the loop, the columns from firstCol to firstCol+n-1 have no cells,
					// provided n is not larger than the block's width.
					row.removeCell(cell);
				}
			}
		}
		for (CellRangeAddress region : regions) {
			sheet.addMergedRegion(new CellRangeAddress(region.getFirstRow(), region.getLastRow(),
					region.getFirstColumn() + n, region.getLastColumn() + n));
		}
	}

	/**
	 * 移除完全在此范围内的合并单元格
	 * 
	 * @return 移除的合并单元格
	 */
	private static List<CellRangeAddress> removeMergedRegions(HSSFSheet sheet, int firstRow, int lastRow, int firstCol,
			int lastCol) {
		List<CellRangeAddress> regions = new ArrayList<CellRangeAddress>();
		// Walks indices from last to first so that removing index i does not shift the indices
		// still to be visited; the returned list is therefore in reverse sheet order.
		for (int i = sheet.getNumMergedRegions() - 1; i >= 0; i--) {
			CellRangeAddress region = sheet.getMergedRegion(i);
			// Only regions wholly within the bounds count; Integer.MAX_VALUE as a bound means no
			// limit on that side.
			if (region.getFirstRow() >= firstRow && region.getLastRow() <= lastRow && region.getFirstColumn() >= firstCol
					&& region.getLastColumn() <= lastCol) {
				regions.add(region);
				sheet.removeMergedRegion(i);
			}
		}
		return regions;
	}

	private static CellRangeAddress getRegion(HSSFSheet sheet, int row, int col) {
		for (CellRangeAddress region : sheet.getMergedRegions()) {
			if (region.isInRange(row, col)) {
				return region;
			}
		}
		return null;
	}

	/**
	 * Returns the existing row or creates it, so copies can target rows that do not exist yet.
	 */
	private static HSSFRow getRow(HSSFSheet sheet, int index) {
		HSSFRow row = sheet.getRow(index);
		return row == null ? sheet.createRow(index) : row;
	}

	/**
	 * Returns the existing cell or creates it, so copies can target columns beyond the row's
	 * current end.
	 */
	private static HSSFCell getCell(HSSFRow row, int index) {
		HSSFCell cell = row.getCell(index);
		return cell == null ? row.createCell(index) : cell;
	}

	/**
	 * 复制行高及各单元格，目标行缺少的单元格新建
	 */
	private static void copyRow(HSSFRow from, HSSFRow to, boolean copyValue) {
		// Height is copied even when copyValue is false, so inserted rows match the height of the
		// row they copy.
		to.setHeight(from.getHeight());
		// Only cells present in the source are visited, so extra cells in the target keep their
		// contents.
		for (Cell cell : from) {
			copyCell((HSSFCell) cell, getCell(to, cell.getColumnIndex()), copyValue);
		}
	}

	public static void copyCell(HSSFCell from, HSSFCell to, boolean copyValue) {
		// The source's style object is assigned as it is, so both cells share one style.
		to.setCellStyle(from.getCellStyle());
		if (!copyValue) {
			return;
		}
		// Rich text keeps its formatting runs, and a formula is copied as its text with its cell
		// references unchanged.
		switch (from.getCellTypeEnum()) {
		case STRING:
			to.setCellValue(from.getRichStringCellValue());
			break;
		case NUMERIC:
			to.setCellValue(from.getNumericCellValue());
			break;
		case BOOLEAN:
			to.setCellValue(from.getBooleanCellValue());
			break;
		case FORMULA:
			to.setCellFormula(from.getCellFormula());
			break;
		default:
			// Blank, error and other types become a blank cell, which clears any earlier value in
			// the target.
			to.setCellType(CellType.BLANK);
		}
	}
}

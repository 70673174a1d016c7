/*
 * Fills a Microsoft Excel (.xls) template with data and writes the result to a destination file.
 * Callers register sheets with addSheet and global values with setData, then call createExcel.
 * createExcel reads the template and scans its first sheet for static placeholder cells and loop
 * rows. For each registered sheet it fills the placeholders, expands every loop row into one row
 * per record, optionally builds multi-row dynamic headers, copies the template's print settings
 * and saves the workbook. The template is re-read on every call, so placeholder positions always
 * come from the template's first sheet.
 */
package com.yd.svrplatform.excel;

import com.yd.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelEngine implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(ExcelEngine.class);

	/**
	 * Static placeholders are written between varPrefix and varSuffix; a cell needs both markers
	 * before it is treated as a variable.
	 */
	static final String varPrefix = "<%=";
	static final String varSuffix = "%>";
	/**
	 * A placeholder containing this marker, or "[loop_c", marks the row that is repeated once per
	 * data record.
	 */
	static final String varBatchPrefix = "[#";

	/**
	 * Directory holding the template; createExcel joins it with modelName.
	 */
	private String templatePath;

	private String modelName = null;

	/**
	 * Output file that createExcel overwrites and returns on success.
	 */
	private File descFile = null;

	/**
	 * List position equals workbook sheet index; entry 0 configures the template's first sheet,
	 * and later entries get copies of it.
	 */
	private List<ExcelSheet> sheetList = new ArrayList<ExcelSheet>();

	// 静态变量数据
	Map<String, Object> excelDataMap = new HashMap<String, Object>();
	// 批量循环数据
	Map<String, List<String[]>> excelBatchDataMap = new HashMap<String, List<String[]>>();

	/**
	 * Only stores the arguments; whether the template exists is checked in createExcel.
	 */
	public ExcelEngine(String descPath, String modelName, File descFile) {
		logger.debug("descFile=" + descFile);
		templatePath = descPath;
		this.modelName = modelName;
		this.descFile = descFile;
	}

	/**
	 * Global fallback values, used only when the sheet's own data has no value for the key; a
	 * second call with the same key replaces the first value.
	 */
	public void setData(String key, Object value) {
		excelDataMap.put(key, value);
	}

	/**
	 * Stored under "batchId" plus the id, so id 2 becomes the key "batchId2".
	 */
	public void setBatchData(int batchId, List<String[]> batchData) {
		excelBatchDataMap.put("batchId" + batchId, batchData);
	}

	/**
	 * 生成EXCEL文档内容
	 * 
	 * @return 生成的文件，失败时为null
	 */
	public File createExcel() {
		try { // 装入当前模板
			// A missing template returns null without writing anything.
			File file = new File(templatePath, modelName);
			// 从Excel模板文件构建excel
			if (file.exists() == false) {
				logger.debug("\u51ed\u8bc1\u6a21\u677f\u4e0d\u5b58\u5728\uff01\uff01");
				return null;
			}

			InputStream inputStream = new FileInputStream(file);

			HSSFWorkbook workbook = new HSSFWorkbook(inputStream);
			// Placeholder positions and print settings are read from this sheet only and applied
			// to every filled sheet.
			HSSFSheet templateSheet = workbook.getSheetAt(0);

			// With no registered sheets the first sheet is renamed "Sheet1"; otherwise it takes
			// the first ExcelSheet's name, or keeps the template name if that name is blank.
			if (sheetList.size() == 0)
				workbook.setSheetName(0, "Sheet1");
			else {
				// EXCEL模板中已存在第一sheet
				ExcelSheet sheetInfo = sheetList.get(0);
				if (null != sheetInfo.getSheetName() && sheetInfo.getSheetName().trim().length() > 0)
					workbook.setSheetName(0, sheetInfo.getSheetName());
			}

			// 打印页面Portrait（纵向打印）或者Landscape(横向打印〉
			boolean landscape = templateSheet.getPrintSetup().getLandscape();

			// 算出Excel模板中的所有sheet页数
			int numberOfSheets = workbook.getNumberOfSheets();

			// 自动增加未收集的sheet对象
			for (int index = 1; index < sheetList.size(); index++) {
				// 模板中不存在的sheet追加到最后
				HSSFSheet sheet;
				// Indexes past the template's sheet count get a new sheet named by its ExcelSheet,
				// or "Sheet" plus index+1 (index 2 gives "Sheet3"). Existing sheets are reused,
				// and in both cases the first sheet's content is copied over them.
				if (numberOfSheets <= index) {
					ExcelSheet excelSheet = sheetList.get(index);
					sheet = workbook.createSheet(excelSheet.getSheetName() == null ? "Sheet" + (index + 1)
							: excelSheet.getSheetName());
				} else {
					sheet = workbook.getSheetAt(index);
				}
				// 复制第一个模板sheet到新增的sheet中
				POIUtils.copySheet(workbook, templateSheet, sheet, true);
			}

			// cellList collects {row, column} of static placeholder cells; rowIndexList collects
			// one {title row, loop row, title column} entry per loop area, in top-to-bottom order.
			List<int[]> cellList = new ArrayList<int[]>();
			List<int[]> rowIndexList = new ArrayList<int[]>();
			// Entry under construction: a loop_t cell fills slots 0 and 2, and the next loop-row
			// cell fills slot 1, stores it and starts a fresh one. Slots stay -1 when no loop_t
			// comes first.
			int[] rowIndex = { -1, -1, -1 };
			// 获取最后一行的行号
			int totalRow = templateSheet.getLastRowNum();
			for (int i = 0; i <= totalRow; i++) {

				if (templateSheet.getRow(i) == null)
					continue;

				HSSFRow currentRow = templateSheet.getRow(i);
				boolean flag = false;
				// getLastCellNum is one past the last cell, so the final pass gets a null cell and
				// skips it.
				for (int j = 0; j <= currentRow.getLastCellNum(); j++) {
					HSSFCell cell = currentRow.getCell(j);

					if (cell == null)
						continue;

					switch (cell.getCellTypeEnum()) {
					case STRING:
						// 判断此单元格中的字符串是否有变量
						String cellValue = cell.getStringCellValue();

						if (StringUtils.isNotBlank(cellValue)) {

							if (cellValue.indexOf(varPrefix) == -1 || cellValue.indexOf(varSuffix) == -1) {
								// 不包含合法变量
								break;
							}

							// Once a loop marker is found, flag stops scanning the rest of that
							// row, so the loop row's other placeholders are never added to
							// cellList; they are filled per record later.
							if (cellValue.indexOf(varBatchPrefix) != -1 || cellValue.indexOf("[loop_c") != -1) {
								rowIndex[1] = currentRow.getRowNum();
								rowIndexList.add(rowIndex);
								rowIndex = new int[] { -1, -1, -1 };
								flag = true;
							} else if (cellValue.indexOf("[loop_t") != -1) {
								rowIndex[0] = currentRow.getRowNum();
								rowIndex[2] = cell.getColumnIndex();
							} else {
								cellList.add(new int[] { cell.getRowIndex(), cell.getColumnIndex() });
							}
						}

						break;
					}
					if (flag)
						break;
				}
			}

			logger.debug("\u6a21\u677f\u53d8\u91cf\u5206\u6790\u5b8c\u6bd5\uff01");

			// Width of the widest record across the first sheet's table areas; the alignment shift
			// uses this one value for every sheet.
			int maxColCount = 0;
			if (sheetList.size() != 0) {
				ExcelSheet firstSheet = sheetList.get(0);
				for (TableArea area : firstSheet.getTableArea()) {
					if (null != area.getData()) {
						if (area.getMaxColSize(area.getData()) > maxColCount) {
							maxColCount = area.getMaxColSize(area.getData());
						}
					} else {
						logger.debug("\u8868\u683c\u533a\u57df\u6ca1\u6709\u8bbe\u7f6e\u6570\u636e");
					}
				}
			}

			logger.debug("\u6a21\u677f\u6700\u5927\u884c\u53f7\uff1a" + templateSheet.getLastRowNum() + "\uff0c\u6570\u636e\u4e2a\u6570\uff1a" + maxColCount);
			logger.debug("\u5360\u7528\u5217\u6570\u5206\u6790\u5b8c\u6bd5");

			// 定位静态数据变量并替换
			HSSFCell cell;
			for (int index = 0; index < sheetList.size(); index++) {
				logger.debug("\u5f00\u59cb\u5904\u7406\u7b2c" + index + "\u4e2a\u9875\u7b7e\u6570\u636e");
				ExcelSheet excelSheet = sheetList.get(index);
				HSSFSheet sheet = workbook.getSheetAt(index);
				// 填充所有静态参数单元格数据，结果为数字的，必须为数字类型
				// 页签数据优先，其次为全局数据，都没有则置空
				for (int i = 0; i < cellList.size(); i++) {
					cell = sheet.getRow(cellList.get(i)[0]).getCell(cellList.get(i)[1]);
					String cellVal = cell.getStringCellValue();
					// Each pass resolves the first placeholder and replaces every copy of it.
					// Sheet data wins over global data. One unresolved key empties the whole cell:
					// "<%=a%>-<%=b%>" with only a set becomes "".
					while (cellVal.indexOf(varPrefix) != -1) {
						// For example "<%=name%>" gives the key "name".
						String key = cellVal.substring(cellVal.indexOf(varPrefix) + varPrefix.length(), cellVal.indexOf(varSuffix));
						// 取值
						Object obj;
						if (excelSheet.getData(key) != null)
							cellVal = cellVal.replace(varPrefix + key + varSuffix, excelSheet.getData(key));
						else {
							if ((obj = excelDataMap.get(key)) != null)
								cellVal = cellVal.replace(varPrefix + key + varSuffix, obj.toString());
							else {
								cellVal = "";
								break;
							}
						}
					}

					// Results that StringUtil accepts as numbers are stored as numeric cells ("12"
					// as an int, "3.5" as a double) so formulas can use them. A parse exception
					// ends createExcel through the outer catch.
					if (StringUtil.isInteger(cellVal)) {
						cell.setCellValue(Integer.parseInt(cellVal));
					} else if (StringUtil.isDecimal(cellVal)) {
						cell.setCellValue(Double.parseDouble(cellVal));
					} else {
						cell.setCellValue(cellVal);
					}
				}

				logger.debug("\u9759\u6001\u53d8\u91cf\u6570\u636e\u66ff\u6362\u5b8c\u6bd5");

				// Areas are handled bottom-up because inserting rows below an area only moves rows
				// further down, so the stored row numbers of areas above it stay valid.
				for (int areaIndex = rowIndexList.size() - 1; areaIndex >= 0; areaIndex--) {
					// 可能有多个区域用循环对象，需要按行号从大到小顺序进行处理
					logger.debug("\u5f00\u59cb\u5904\u7406\u52a8\u6001\u8868\u683c\u5faa\u73af\u533a\u57df");
					List<TableArea> areaList = excelSheet.getTableArea();
					// With no table areas the break skips all loop processing for this sheet, and
					// its loop rows keep their placeholders.
					if (areaList.size() == 0) {
						logger.debug("\u5faa\u73af\u533a\u57df\u6ca1\u6709\u7ed9\u5b9a\u6570\u636e");
						break;
					}

					// The i-th loop row found in the template is paired with the i-th TableArea of
					// this sheet, so areas must be added in top-to-bottom order.
					TableArea ta = excelSheet.getTableArea().get(areaIndex);
					List<String[]> ibd = ta.getData();
					// A missing data list is only logged; processing continues with the null list.
					if (ibd == null) {
						logger.error("\u6253\u5370\u51ed\u8bc1\u65f6\u672a\u8bbe\u7f6e\u6279\u91cf\u6570\u636e\u96c6");
					}

					// 判断变量长度
					int ibdColSize = ta.getMaxColSize(ibd);
					// 决定第一列填充数据的行
					int loopTitleRowIndex = rowIndexList.get(areaIndex)[0];
					int loopRowIndex = rowIndexList.get(areaIndex)[1];
					int loopColIndex = rowIndexList.get(areaIndex)[2]; // 列序号

					HSSFRow currentRow = sheet.getRow(loopRowIndex);

					// 动态表头扩展
					// 从名称为loop_t的那格开始
					List<TableTitle> titles = ta.getTitles();
					// titleRowCount is the largest title row number (1-based); titleColCount is
					// the total colSpan of row-1 titles. Row-1 titles with colSpans 1 and 2 give
					// titleColCount 3.
					int titleRowCount = 0; // 标题行数
					int titleColCount = 0; // 标题首行占用列数
					// 统计标题行数及首行列数
					for (TableTitle title : titles) {
						if (title.getRowNum() > titleRowCount) {
							titleRowCount = title.getRowNum();
						}
						if (title.getRowNum() == 1) {
							titleColCount += title.getColSpan();
						}
					}
					int rowBegin = loopRowIndex; // 表格开头行
					int rowEnd = loopRowIndex; // 表格结束行
					// Extends the table block up and down over adjacent rows that hold cells,
					// stopping at the first missing or cell-less row; the lower bound is limited
					// by the template's last row.
					for (int i = loopRowIndex - 1; i >= 0; i--) {
						HSSFRow row = sheet.getRow(i);
						if (row != null && row.getFirstCellNum() > -1) {
							rowBegin = i;
						} else {
							break;
						}
					}
					for (int i = loopRowIndex + 1; i <= totalRow; i++) {
						HSSFRow row = sheet.getRow(i);
						if (row != null && row.getFirstCellNum() > -1) {
							rowEnd = i;
						} else {
							break;
						}
					}
					// 保持循环列后其他列原有的大小
					if (titles.size() > 0) {
						// Widths are saved from the loop column to the end of the first table row:
						// the first width later goes to every dynamic column and the rest to the
						// columns pushed right.
						HSSFRow row = sheet.getRow(rowBegin);
						List<Integer> widthList = new ArrayList<Integer>();
						for (int i = loopColIndex; i < row.getLastCellNum(); i++) {
							widthList.add(sheet.getColumnWidth(i));
						}

						// 逐行扩列
						for (int i = rowBegin; i <= rowEnd; i++) {
							HSSFRow currRow = sheet.getRow(i);
							// Creates the titleColCount-1 cells that the right shift writes into:
							// with ibdColSize 6 and titleColCount 3 these are columns 4 and 5.
							for (int j = 0; j < titleColCount - 1; j++) {
								HSSFCell cell2 = currRow.createCell(ibdColSize - titleColCount + 1 + j);
								cell2.setCellValue("");
							}
							// 复制样式
							HSSFCellStyle style = null;
							// Runs right to left so each source style is read before its column is
							// restyled. With loopColIndex 1, titleColCount 3 and ibdColSize 6:
							// column 5 takes column 3's style, column 4 takes column 2's, and
							// columns 3 and 2 take the loop column's style.
							for (int j = ibdColSize - 1, n = 0; j > loopColIndex; j--, n++) {
								if (j >= (loopColIndex + titleColCount)) {
									style = currRow.getCell(ibdColSize - titleColCount - n).getCellStyle();
								} else {
									style = currRow.getCell(loopColIndex).getCellStyle();
								}
								currRow.getCell(j).setCellStyle(style);
							}
						}
						// 扩列后调整表格为原有大小
						for (int i = loopColIndex; i < loopColIndex + titleColCount; i++) {
							sheet.setColumnWidth(i, widthList.get(0));
						}
						// A column that was i places after the loop column now sits
						// titleColCount-1 places further right and gets its old width back.
						for (int i = 1; i < widthList.size(); i++) {
							sheet.setColumnWidth(loopColIndex + titleColCount + i - 1, widthList.get(i));
						}
					}
					logger.debug("\u52a8\u6001\u8868\u5934\u5904\u7406\u5b8c\u6bd5");

					// 插入行处理
					// 备份并移除表格所占行列之下的所有合并单元格

					List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
					// When the area has records, merged regions below the loop row are removed
					// before the shift and added back offset by ibd.size()-1. For example, with 3
					// records a region that started on row 10 is re-added starting on row 12.
					if (loopRowIndex < sheet.getLastRowNum() && ibd.size() > 0) {
						List<int[]> shiftedRegions = new ArrayList<int[]>();
						// Runs from the end because removeMergedRegion(i) renumbers the regions
						// after i.
						for (int i = mergedRegions.size() - 1; i >= 0; i--) {
							CellRangeAddress ca = mergedRegions.get(i);
							if (ca.getFirstRow() > loopRowIndex) {
								// 移除合并区域，移动行后重新添加
								shiftedRegions.add(
										new int[] { ca.getFirstRow(), ca.getLastRow(), ca.getFirstColumn(), ca.getLastColumn() });
								sheet.removeMergedRegion(i);
							}
						}
						// 下移循环行之后的所有行
						sheet.shiftRows(loopRowIndex + 1, sheet.getLastRowNum(), ibd.size() - 1, true, false);
						// 恢复原有的合并单元格
						for (int i = 0; i < shiftedRegions.size(); i++) {
							int[] bounds = shiftedRegions.get(i);
							CellRangeAddress cra = new CellRangeAddress(bounds[0] + ibd.size() - 1, bounds[1] + ibd.size() - 1,
									bounds[2], bounds[3]);
							sheet.addMergedRegion(cra);
						}
					}

					// 复制循环行格式
					for (int i = 0; i < ibd.size(); i++) {
						// Record i gets a copy of the loop row at loopRowIndex+i; for i = 0 the
						// row is copied onto itself.
						POIUtils.copyRowWithRegion(sheet, workbook, loopRowIndex, loopRowIndex + i);
					}

					// Maps a column to the 1-based record field it shows; the marker characters
					// and underscores are stripped, so a cell such as "<%=[#3]%>" maps to field 3.
					Map<Integer, Integer> mapVal = new HashMap<Integer, Integer>();
					// 获得自定义列信息， 遍历列
					for (int i = 0; i < currentRow.getLastCellNum(); i++) {
						cell = currentRow.getCell(i);
						if (cell == null)
							continue;
						switch (cell.getCellTypeEnum()) {
						case STRING:
							// 判断此单元格中的字符串是否有变量
							String cellValue = cell.getStringCellValue().trim();
							if (cellValue.indexOf(varPrefix) != -1 && cellValue.indexOf(varSuffix) != -1) {
								// 动态行数据字符串替换
								cellValue = cellValue.replace('$', '_').replace('%', '_').replace('#', '_').replace('<', '_')
										.replace('>', '_').replace('=', '_').replace('[', '_').replace(']', '_');
								cellValue = cellValue.replaceAll("_", "");
								// Removing underscores turns "loop_c" into "loopc". This column
								// replaces the loop_t column as the start of the dynamic columns,
								// and the break leaves only the switch.
								if (cellValue.indexOf("loopc") != -1) {
									// 标记为loopc的列即动态表头的开始列
									loopColIndex = i;
									break;
								}

								// 则取得对应批量数据的第几列放入哪一列
								Integer value = new Integer(cellValue);

								mapVal.put(cell.getColumnIndex(), value);

								break;
							}
						}
					}

					logger.debug("\u5206\u6790\u5faa\u73af\u884c\u6570\u636e\u5b8c\u6bd5");

					if (ibd.size() != 0) {
						int currentRowIndex = rowIndexList.get(areaIndex)[1];

						// 取得数据替换循环变量
						for (String[] arr : ibd) {
							currentRow = sheet.getRow(currentRowIndex);

							int n = 0;
							// Every mapped column writes its own cell, so HashMap key order does
							// not change the result; n caps the writes at ibdColSize columns.
							for (Iterator<Integer> it = mapVal.keySet().iterator(); it.hasNext();) {
								if (n >= ibdColSize) {
									break;
								}
								String cellVal = "";
								Integer key = it.next();
								// A field index beyond the record leaves the cell blank: field 3
								// of {"a","b","c"} gives "c", but of {"a","b"} gives "".
								if (mapVal.get(key) <= arr.length) {
									cellVal = arr[mapVal.get(key) - 1];
								}

								cell = currentRow.getCell(key.intValue());

								if (StringUtil.isInteger(cellVal)) {
									cell.setCellValue(Integer.parseInt(cellVal));
								} else if (StringUtil.isDecimal(cellVal)) {
									cell.setCellValue(Double.parseDouble(cellVal));
								} else {
									cell.setCellValue(cellVal);
								}

								n++;
							}

							if (titles.size() > 0) {
								// 标记列，往后移动列中的内容
								for (int m = ibdColSize - titleColCount; m > loopColIndex; m--) {
									HSSFCell cell1 = currentRow.getCell(m);
									HSSFCell cell2 = currentRow.getCell(m + titleColCount - 1);
									POIUtils.copyCell(cell1, cell2, true);
								}

								for (int i = 0; i < titleColCount; i++) {
									cell = currentRow.getCell(loopColIndex + i);
									// Per-column alignment for the dynamic cells: 0 centers, 1
									// right-aligns, any other value left-aligns. A cloned style is
									// used so the template style shared by other cells is
									// unchanged.
									if (ta.getDataAlign().length > 0 && i < ta.getDataAlign().length) {
										HSSFCellStyle newStyle = workbook.createCellStyle();
										newStyle.cloneStyleFrom(cell.getCellStyle());
										switch (ta.getDataAlign()[i]) {
										case 0:
											newStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
											break;
										case 1:
											newStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
											break;
										default:
											newStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
											break;
										}
										cell.setCellStyle(newStyle);
									}
									// The dynamic values are the record's last titleColCount values,
									// starting at index ibdColSize-titleColCount.
									cell.setCellValue(arr[ibdColSize - titleColCount + i]);
								}
							}
							// 下一行循环
							currentRowIndex++;
						}
					} else {
						// With no records the loop row stays and its cells are blanked.
						for (int i = 0; i < currentRow.getLastCellNum(); i++) {
							HSSFCell cell2 = currentRow.getCell(i);
							cell2.setCellValue("");
						}
					}

					logger.debug("\u586b\u5145\u52a8\u6001\u6570\u636e\u5b8c\u6bd5\uff01");

					if (titles.size() > 0) {
						// 扩展循环列上方表头区域的合并单元格并右移其后的内容
						for (int i = rowBegin; i < loopTitleRowIndex; i++) {

							// Header rows above the title row are widened to match: cells are
							// walked right to left from the last original column down to the loop
							// column.
							HSSFRow currRow = sheet.getRow(i);
							for (int j = ibdColSize - titleColCount; j >= loopColIndex; j--) {
								HSSFCell cell2 = currRow.getCell(j);

								CellRangeAddress region = POIUtils.regionContainsCell(sheet, cell2);

								if (region != null) {
									// 列标题为合并单元格
									int r1 = region.getFirstRow();
									int r2 = region.getLastRow();
									int c1 = region.getFirstColumn();
									int c2 = region.getLastColumn();

									// 一定要取第一个合并的值
									String regionValue = POIUtils.getRegionValue(sheet, cell2.getRowIndex(), cell2.getColumnIndex());
									POIUtils.removeMergedRegion(sheet, region);

									CellRangeAddress cra = null;
									// 合并单元格在扩列的列之后则整体右移，否则向右扩展
									if (region.getFirstColumn() > loopColIndex) {
										// Walking right to left, j first meets a region at its
										// last column c2, so j-(c2-c1) is c1 and the value lands
										// in the region's new first column, c1+titleColCount-1.
										HSSFCell cell3 = currRow.getCell(j + titleColCount - 1 - (c2 - c1));
										cell3.setCellValue(regionValue);
										cra = new CellRangeAddress(r1, r2, c1 + titleColCount - 1, c2 + titleColCount - 1);
									} else {
										cra = new CellRangeAddress(r1, r2, c1, c2 + titleColCount - 1);
									}
									sheet.addMergedRegion(cra);
									// 跳到此合并单元格的首列
									j = region.getFirstColumn();
								} else {
									// 右移单元格并合并
									HSSFCell cell3 = currRow.getCell(j + titleColCount - 1);
									POIUtils.copyCell(cell2, cell3, true);
									// An unmerged loop-column cell is merged across all dynamic
									// columns; other unmerged cells are blanked after being copied
									// right.
									if (cell2.getColumnIndex() == loopColIndex) {
										CellRangeAddress cra = new CellRangeAddress(cell2.getRowIndex(), cell2.getRowIndex(),
												cell2.getColumnIndex(), cell2.getColumnIndex() + titleColCount - 1);
										sheet.addMergedRegion(cra);
									} else {
										cell2.setCellValue("");
									}
								}
							}

						}
						// 插入动态标题行
						POIUtils.insertRow(workbook, sheet, loopTitleRowIndex + 1, titleRowCount - 1);
						currentRow = sheet.getRow(loopTitleRowIndex);
						if (currentRow != null) {
							// 定位loop_t标记列并填充动态标题
							for (int m = 0; m < ibdColSize - titleColCount + 1; m++) {
								HSSFCell cell3 = currentRow.getCell(m);
								// Only the first loop_t cell in the title row gets the titles; the
								// break after filling stops the search.
								if (cell3 != null && cell3.getCellTypeEnum() == CellType.STRING && cell3.getStringCellValue().indexOf("loop_t") != -1) {
									// For each title row, the next free column offset
									// from the loop_t column.
									int[] colOffsets = new int[titleRowCount];
									// 填充标题数据及跨行列，以及合并单元格
									for (int r = 0; r < titles.size(); r++) {
										TableTitle title = titles.get(r);
										HSSFRow myRow = sheet.getRow(loopTitleRowIndex + title.getRowNum() - 1);
										// colOffsets tracks the next free column in each title
										// row. Row-1 titles "X" (rowSpan 2) and "Y" (colSpan 2)
										// with row-2 titles "Y1" and "Y2" place X at m merged down
										// two rows, Y at m+1..m+2, and Y1 and Y2 at m+1 and m+2.
										HSSFCell cell4 = myRow.getCell(m + colOffsets[title.getRowNum() - 1]);
										cell4.setCellValue(title.getText());

										if (title.getColSpan() > 1 || title.getRowSpan() > 1) {
											// Row numbers are 1-based, so a title spans
											// loopTitleRowIndex+rowNum-1 through that row plus
											// rowSpan-1.
											CellRangeAddress cra = new CellRangeAddress(loopTitleRowIndex + title.getRowNum() - 1,
													loopTitleRowIndex + title.getRowNum() + title.getRowSpan() - 2,
													m + colOffsets[title.getRowNum() - 1],
													m + colOffsets[title.getRowNum() - 1] + title.getColSpan() - 1);
											sheet.addMergedRegion(cra);
										}

										colOffsets[title.getRowNum() - 1] = colOffsets[title.getRowNum() - 1] + title.getColSpan();
										if (title.getRowSpan() > 1) {
											// A title spanning rows takes its columns in every
											// lower title row, so those rows' offsets step past
											// it.
											for (int rowNum = titleRowCount; rowNum > title.getRowNum(); rowNum--) {
												colOffsets[rowNum - 1]++;
											}
										}
									}

									break;
								}
							}

							// Columns outside the dynamic block are stretched down over all title
							// rows: an existing region gains titleRowCount-1 rows, and a single
							// cell becomes a vertical merge.
							for (int m = 0; m < ibdColSize; m++) {
								if (m >= loopColIndex && m < loopColIndex + titleColCount)
									continue;
								HSSFCell cell4 = currentRow.getCell(m);

								CellRangeAddress ca = POIUtils.regionContainsCell(sheet, cell4);
								if (ca != null) {
									int c1 = ca.getFirstColumn();
									int c2 = ca.getLastColumn();
									int r1 = ca.getFirstRow();
									int r2 = ca.getLastRow();

									POIUtils.removeMergedRegion(sheet, ca);

									CellRangeAddress cra = new CellRangeAddress(r1, r2 + titleRowCount - 1, c1, c2);
									sheet.addMergedRegion(cra);
								} else {
									CellRangeAddress cra = new CellRangeAddress(cell4.getRowIndex(),
											cell4.getRowIndex() + titleRowCount - 1, cell4.getColumnIndex(), cell4.getColumnIndex());
									sheet.addMergedRegion(cra);
								}

							}
						}
					}
					logger.debug("\u52a8\u6001\u6807\u9898\u884c\u5904\u7406\u5b8c\u6bd5\uff01");

					// An align of -1 leaves the table in place. Centering shifts by half the spare
					// width and right-aligning by all of it: with maxColCount 10 and ibdColSize 6
					// that is 2 or 4 columns, and odd gaps round down.
					if (ta.getAlign() != -1) {
						int n = 0;
						// 0 居中，1 右对齐
						if (ta.getAlign() == 0) {
							n = (maxColCount - ibdColSize) / 2;
						} else if (ta.getAlign() == 1) {
							n = maxColCount - ibdColSize;
						}
						POIUtils.moveSheetArea(sheet, rowBegin, rowEnd + (titleRowCount > 0 ? titleRowCount - 1 : 0) + ibd.size() - 1,
								0, ibdColSize - 1, n);
					}
				}

				// 重新计算所有公式类型数据
				HSSFFormulaEvaluator.evaluateAllFormulaCells(workbook);

				// Each filled sheet takes margins, centering, orientation and paper size from the
				// template's first sheet; the vertical print resolution is always set to 600.
				sheet.setMargin(HSSFSheet.BottomMargin, templateSheet.getMargin(HSSFSheet.BottomMargin));
				sheet.setMargin(HSSFSheet.TopMargin, templateSheet.getMargin(HSSFSheet.TopMargin));
				sheet.setMargin(HSSFSheet.LeftMargin, templateSheet.getMargin(HSSFSheet.LeftMargin));
				sheet.setMargin(HSSFSheet.RightMargin, templateSheet.getMargin(HSSFSheet.RightMargin));
				sheet.setHorizontallyCenter(templateSheet.getHorizontallyCenter());
				sheet.setVerticallyCenter(templateSheet.getVerticallyCenter());
				HSSFPrintSetup printSetup = sheet.getPrintSetup();
				printSetup.setLandscape(landscape); // 设置横向还是纵向打印
				printSetup.setVResolution((short) 600);// 设置打印质量
				printSetup.setPaperSize(templateSheet.getPrintSetup().getPaperSize()); // 设置打印的纸张大小
			}

			logger.info("\u751f\u6210excel\u6587\u4ef6 " + descFile.getAbsolutePath());

			// 填充结束，写入文件
			try (FileOutputStream outStream = new FileOutputStream(descFile)) {
				// try-with-resources closes the output stream even if the write fails.
				workbook.write(outStream);
			}
			return descFile;
		} catch (Exception e) {
			// Every failure is logged and turned into a null result; a failed write may leave a
			// partial descFile behind.
			e.printStackTrace();
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	// 将source中的from替换为to，最多替换100次
	static String str_replace(String from, String to, String source) {
		// Each pass searches again from the start, so a replacement that contains `from` is
		// replaced again; the counter stops this after 100 passes. str_replace("-", "", "1-2-3")
		// gives "123" after two passes.
		int i = 0;
		while (source.indexOf(from) > -1) {
			int j = source.indexOf(from);
			int len = from.length();
			source = source.substring(0, j) + to + source.substring(j + len);
			if (++i == 100)
				break;
		}
		return source;
	}

	/**
	 * Call order sets sheet order: the first sheet added names and fills the template's first
	 * sheet.
	 */
	public void addSheet(ExcelSheet sheet) {
		sheetList.add(sheet);
	}
}

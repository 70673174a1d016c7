/*
 * Holds what fills one output sheet: its name, sheet-level key/value strings and an ordered list
 * of table areas. The list is returned live, so callers add areas to it directly.
 */
package com.yd.svrplatform.excel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个页签的数据：名称、页签自己的静态变量及表格区域
 *
 */
public class ExcelSheet implements Serializable {
	private static final long serialVersionUID = 1L;
	private String sheetName;
	/**
	 * A key with no entry gives null from getData.
	 */
	private Map<String, String> data = new HashMap<String, String>();
	// 按模板中循环行的顺序
	private List<TableArea> tableArea = new ArrayList<TableArea>();

	public String getSheetName() {
		return sheetName;
	}
	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}
	public String getData(String key) {
		return data.get(key);
	}
	public void setData(String key, String value) {
		data.put(key, value);
	}
	public List<TableArea> getTableArea() {
		return tableArea;
	}
}

/*
 * Holds one query result row, copied from a column-to-value map, for lookup by column name in any
 * letter case.
 */
package com.veldadex.common.bean;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * 查询结果的一行，列名不分大小写
 */
public class BaseBean implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * get("DATAKEY") and get("datakey") find the same entry; keys differing only in case collapse
	 * into one.
	 */
	private Map<String, Object> values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

	public BaseBean(Map<String, Object> row) {
		values.putAll(row);
	}

	public Object get(String column) {
		return values.get(column);
	}
}

/*
 * Carries a native SQL string and its positional parameter values to PersistentTool.query.
 */
package com.veldadex.hibernate.databean;

import java.io.Serializable;

/**
 * 要执行的SQL及其参数值
 */
public class PageRoll implements Serializable {
	private static final long serialVersionUID = 1L;
	private String sql;
	// SQL中?占位符的值，按顺序
	private Object[] params = new Object[0];

	public String getSql() {
		return sql;
	}
	public void setSql(String sql) {
		this.sql = sql;
	}
	public Object[] getParams() {
		return params;
	}
	/**
	 * Varargs: setParams(value) stores a one-element array; the default empty array means a query
	 * without placeholders binds nothing.
	 */
	public void setParams(Object... params) {
		this.params = params;
	}
}

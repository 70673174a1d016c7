/*
 * One cell of a dynamic table header: its text, the header row it sits in, and how many columns
 * and rows it spans. For example, new TableTitle("Q1", 1, 2, 1) covers two columns of the first
 * header row, and ("Q2", 1, 1, 2) covers one column over two header rows.
 */
package com.yd.svrplatform.excel;

import java.io.Serializable;

/**
 * 动态表头的一个标题
 *
 */
public class TableTitle implements Serializable {
	private static final long serialVersionUID = 1L;
	private String text;
	// 所在标题行，从1开始
	private int rowNum;
	private int colSpan;
	private int rowSpan;

	public TableTitle(String text, int rowNum, int colSpan, int rowSpan) {
		this.text = text;
		this.rowNum = rowNum;
		this.colSpan = colSpan;
		this.rowSpan = rowSpan;
	}

	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public int getRowNum() {
		return rowNum;
	}
	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}
	public int getColSpan() {
		return colSpan;
	}
	public void setColSpan(int colSpan) {
		this.colSpan = colSpan;
	}
	public int getRowSpan() {
		return rowSpan;
	}
	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}
}

/*
 * Serializable bean for one table region: an id, a title list, per-column data alignment, data
 * rows that may differ in length, and a region alignment; getMaxColSize finds the widest row of a
 * given list.
 */
package com.yd.svrplatform.excel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 表格区域Bean
 *
 */
public class TableArea implements Serializable {
	private static final long serialVersionUID = 1L;
	//ID，即使用的是addRow还是addSubRow
    private int id;
    private List<TableTitle> titles=new ArrayList<TableTitle>();
    private int[] dataAlign=new int[0];
    /**
     * Stays null until setData is called; rows may have different lengths.
     */
    private List<String[]> data;//非二维数组了，因为可能会为空
    /**
     * -1 means no region alignment; only setAlignCenter (0) and setAlignRight (1) change it.
     */
    private int align=-1;//整体区域的对齐方式：0居中，1右对齐；
    
    public TableArea(int id){
    	this.id=id;
    }
    
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public List<TableTitle> getTitles() {
		return titles;
	}
	public void setTitles(List<TableTitle> titles) {
		this.titles = titles;
	}
	public int[] getDataAlign() {
		return dataAlign;
	}
	public void setDataAlign(int[] dataAlign) {
		this.dataAlign = dataAlign;
	}
	public int getAlign() {
		return align;
	}
	public void setAlignCenter() {
		this.align = 0;
	}
	public void setAlignRight() {
		this.align = 1;
	}
	public List<String[]> getData() {
		return data;
	}
	public void setData(List<String[]> data) {
		this.data = data;
	}
	/**
	 * 传入的list是数据区域内容
	 * @param data
	 * @return
	 */
	public int getMaxColSize(List<String[]> data){
		//返回最大列数
		int maxColSize=0;
		// Scans the argument rather than the field; an empty list gives 0.
		for(String[] row:data){
			if(row.length>maxColSize)maxColSize=row.length;
		}
		return maxColSize;
	}
    
    
}

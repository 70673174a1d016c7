/*
 * HashMap's clone copies the entries but shares the value objects.
 */
package com.veldadex.pool;

import java.util.HashMap;

/**
 * 流程实例的数据池：按名称保存的值。clone得到可单独修改的副本。
 */
public class DataPool extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}

/*
 * Evaluates a JEXL expression against a data pool, whose keys act as variables, and returns the
 * result as text.
 */
package com.veldadex.expression;

import com.veldadex.pool.DataPool;

import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;

/**
 * 表达式计算，数据池中的值即表达式的变量
 */
public class ParseExpression {
	private static final JexlEngine jexl = new JexlEngine();

	public static String mathExp(DataPool pool, String exp) {
		// String.valueOf turns a null result into the text null.
		return String.valueOf(jexl.createExpression(exp).evaluate(new MapContext(pool)));
	}
}

/*
 * Static checks for numeric text: a whole number within int range, or a signed decimal with digits
 * on both sides of the point.
 */
package com.yd.util;

import java.io.Serializable;

/**
 * 字符串判断
 */
public class StringUtil implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 是否为Integer.parseInt可以转换的整数
	 */
	public static boolean isInteger(String str) {
		try {
			// Null, overflow such as "2147483648" and surrounding spaces all throw
			// NumberFormatException and give false.
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 是否为带小数点的数字，可有正负号
	 */
	public static boolean isDecimal(String str) {
		// "1.5" and "-0.25" match; "1." and ".5" do not.
		return str != null && str.matches("[+-]?\\d+\\.\\d+");
	}
}

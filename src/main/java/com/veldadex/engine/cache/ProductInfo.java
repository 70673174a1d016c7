/*
 * Singleton that reads the schema prefix and center id from Paras on each call, without caching
 * them.
 */
package com.veldadex.engine.cache;

import com.veldadex.common.util.Paras;

/**
 * 产品信息：表的模式前缀及中心编号，取自系统参数
 */
public class ProductInfo {
	private static final ProductInfo instance = new ProductInfo();

	public static ProductInfo getInstance() {
		return instance;
	}
	public String getSchema() {
		String schema = Paras.get("schema");
		// A missing schema parameter gives an empty prefix instead of null.
		return schema == null ? "" : schema;
	}
	public String getCenterId() {
		return Paras.get("centerid");
	}
}

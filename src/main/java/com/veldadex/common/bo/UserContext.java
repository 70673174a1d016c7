/*
 * Per-user session state: a name-to-value attribute map and a map of data pools keyed by instance
 * id, both changed in place by callers.
 */
package com.veldadex.common.bo;

import com.veldadex.pool.DataPool;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 登录用户的上下文，保存在HTTP会话中
 */
public class UserContext implements Serializable {
	private static final long serialVersionUID = 1L;
	// 用户属性，引擎把当前数据池放在"datapool"下
	private Map<String, Object> attributes = new HashMap<String, Object>();
	// 按实例号保存的数据池
	private Map<String, DataPool> poolMap = new HashMap<String, DataPool>();

	public Object getAttribute(String name) {
		return attributes.get(name);
	}
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
	/**
	 * Returns the live map, so callers register a pool by putting it here.
	 */
	public Map<String, DataPool> getPoolMap() {
		return poolMap;
	}
}

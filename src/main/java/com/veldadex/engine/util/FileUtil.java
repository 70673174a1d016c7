/*
 * Reads workflow data kept in database tables through the shared PersistentTool for
 * resources/workflow.cfg.xml. It rebuilds an instance's data pool from key/value rows and returns
 * a stored text file as a Reader; both go through one query helper that binds a single value.
 */
package com.veldadex.engine.util;

import com.veldadex.common.bean.BaseBean;
import com.veldadex.hibernate.PersistentTool;
import com.veldadex.hibernate.databean.PageRoll;
import com.veldadex.pool.DataPool;

import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.StringReader;

/**
 * 读取数据库中保存的实例数据池及文本文件
 */
public class FileUtil {

	private static BaseBean[] query(String sql, String value) {
		PageRoll pr = new PageRoll();
		pr.setSql(sql);
		pr.setParams(value);
		// fresh=false reuses the cached session factory instead of building a new one for each
		// query.
		return PersistentTool.getInstance("resources/workflow.cfg.xml", false).query(pr);
	}

	/**
	 * @return 实例保存的数据池，没有保存任何值时为null
	 */
	public static DataPool getDataPoolFromDBByInst(String instanceId) {
		BaseBean[] rows = query("SELECT datakey,datavalue FROM wf_datapool WHERE instanceid=?", instanceId);
		// No rows means nothing was saved, reported as null rather than as an empty pool.
		if (rows.length == 0) {
			return null;
		}
		DataPool pool = new DataPool();
		for (BaseBean row : rows) {
			// Each row becomes one pool entry; a repeated datakey keeps the value from the later
			// row.
			pool.put((String) row.get("datakey"), row.get("datavalue"));
		}
		return pool;
	}

	/**
	 * @return 以此文件名保存的文本
	 */
	public static Reader getFileFromDB(String name) throws FileNotFoundException {
		BaseBean[] rows = query("SELECT content FROM wf_file WHERE filename=?", name);
		if (rows.length == 0) {
			throw new FileNotFoundException(name);
		}
		// Only the first matching row is read.
		return new StringReader((String) rows[0].get("content"));
	}
}

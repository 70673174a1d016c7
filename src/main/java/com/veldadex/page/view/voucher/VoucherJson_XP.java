/*
 * Builds a JSON array of field values and table rows for the print template named by the prtid
 * request parameter, using a workflow instance's data pool. The pool is looked up in three places
 * in turn: the session user's datapool attribute, the user's pool map, then the database. A clone
 * of that pool is used from then on. Two queries load the template's flag and its variable/value
 * mappings, and the first flag character chooses how the lines of a pooled file are turned into
 * rows. Any error is logged and yields an empty string.
 */
package com.veldadex.page.view.voucher;

import com.veldadex.common.bean.BaseBean;
import com.veldadex.common.bo.UserContext;
import com.veldadex.common.util.Paras;
import com.veldadex.engine.util.FileUtil;
import com.veldadex.engine.util.WorkflowLog;
import com.veldadex.expression.ParseExpression;
import com.veldadex.hibernate.PersistentTool;
import com.veldadex.hibernate.databean.PageRoll;
import com.veldadex.pool.DataPool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;

public class VoucherJson_XP {
	/**
	 * Takes the first non-empty parameter among instanceid, _ISPAGE and _ISYDP. If all are
	 * missing, the overload logs this and returns an empty string.
	 */
	public static String getJson(HttpServletRequest request) throws Exception {
		String instanceId = request.getParameter("instanceid");
		if (instanceId == null || instanceId.length() == 0) {
			instanceId = request.getParameter("_ISPAGE");
		}
		if (instanceId == null || instanceId.length() == 0) {
			instanceId = request.getParameter("_ISYDP");
		}

		return getJson(request, instanceId);
	}

	/**
	 * Returns a JSON array string, or an empty string when the instance id is blank, no pool is
	 * found or any exception occurs. Modes 0 and 1 give one object holding the template fields
	 * plus tableData. Mode 2 gives one object per block of the file.
	 */
	public static String getJson(HttpServletRequest request, String instanceId)
			throws Exception {
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();

		String prtid = request.getParameter("prtid");
		WorkflowLog.userWrite("\n【为凭证系统准备数据】，prtid:" + prtid
				+ ",instanceId:" + instanceId);

		if (instanceId == null || instanceId.trim().length() == 0) {
			WorkflowLog.userWrite("实例号不能为空");
			return "";
		}
		UserContext user = (UserContext) request.getSession().getAttribute(
				Paras.get("session"));
		DataPool dataPool = (DataPool) user.getAttribute("datapool");
		// A session pool is kept only if its _IS entry exists and equals the requested instance
		// id. Otherwise it is dropped and the lookups below take over.
		if (dataPool != null && instanceId != null
				&& dataPool.get("_IS") == null) {
			dataPool = null;
		}
		if (dataPool != null && instanceId != null) {
			String poolis = dataPool.get("_IS").toString();
			if (!poolis.equals(instanceId)) {
				dataPool = null;
			}
		}

		if (dataPool == null && instanceId != null) {
			// 获取引擎数据池
			dataPool = user.getPoolMap().get(instanceId);
		}
		if (dataPool == null && instanceId != null) {
			dataPool = FileUtil.getDataPoolFromDBByInst(instanceId);// 得到数据池
		}

		if (dataPool == null) {
			WorkflowLog.userWrite("总线数据获取不到");
			return "";
		}
		// Everything below reads from this clone, not from the pool found above.
		DataPool pool = (DataPool) dataPool.clone();

		try {
			PersistentTool persistentTool = PersistentTool.getInstance(
					"resources/workflow.cfg.xml", false);
			PageRoll pr = new PageRoll();

			// 模板编号中的单引号转义后再拼入SQL
			String safePrtid = prtid == null ? null : prtid.replace("'", "''");
			// 查询模板
			String pathsql = "SELECT PRTDESC,PRTPATH,PRTSQL,flag,printer FROM PRT_TEMPLET_MAIN WHERE PRTID='"
					+ safePrtid + "'";
			String keysql = "SELECT PRTVARIABLE,PRTVALUE FROM PRT_COMPARE WHERE PRTID='"
					+ safePrtid + "'";
			// 初始化PageRoll
			pr.setSql(pathsql);

			BaseBean[] beans = persistentTool.query(pr);
			WorkflowLog.userWrite("pathsql查询：" + beans.length);
			// beans[0] is the template row. A null or blank flag becomes 0000.
			String flag = (String) beans[0].get("flag");
			if (flag == null) {
				flag = "0000";
			}
			if (flag.trim().equals("")) {
				flag = "0000";
			}
			// Only the first character of flag is read below, and it selects the mode.
			if (flag.trim().length() < 4) {
				flag = flag.trim() + "0";
			}

			pr.setSql(keysql);

			// 查询键值对
			beans = persistentTool.query(pr);
			WorkflowLog.userWrite("keysql查询：" + beans.length);
			if (beans != null && beans.length > 0) {

				boolean isHaveFile = false;
				HashMap<String, String> tableKV = new HashMap<String, String>();
				Map<String, Object> resultMap = new HashMap<String, Object>();

				WorkflowLog.userWrite("flag：" + flag);
				// ---0:普通对应字段---------------------------------------------------------
				if (flag.charAt(0) == '0') {
					for (int i = 0; i < beans.length; i++) {
						String key = beans[i].get("PRTVARIABLE").toString();
						String val = beans[i].get("PRTVALUE").toString();
						if (key.indexOf("[#") == -1) {
							if (val.startsWith("=")) {
								val = ParseExpression
										.mathExp(pool, val.substring(1));
							}
							resultMap.put(key, val);
						} else {
							tableKV.put(key, val);
							isHaveFile = true;
						}
					}
				} else {
					isHaveFile = true;
				}
				// resultMap is added before the file pass so that modes 0 and 1 can attach
				// tableData to resultList.get(0).
				resultList.add(resultMap);
				WorkflowLog.userWrite("isHaveFile:" + isHaveFile);
				if (isHaveFile) {
					String file = null;
					Object tmp = null;
					int xh = 1;
					// Scans _TFN1, _TFN2 and onward until an entry is absent, picking the first
					// one whose text contains prtid. If none matches, no tableData is added.
					while ((tmp = pool.get("_TFN" + xh)) != null) {
						if (tmp.toString().indexOf(prtid) > -1) {
							file = tmp.toString();
							break;
						}
						xh++;
					}
					WorkflowLog.userWrite("file:" + file);
					if (file != null) {
						String line = null;
						BufferedReader br = new BufferedReader(
								FileUtil.getFileFromDB(file));
						int j = 0;

						// 0 -- 用逗号分割列表
						if (flag.charAt(0) == '0') {
							List<String> list = new ArrayList<String>();
							// bz tracks the block. Rows before the first separator use mapping
							// keys [#][n], rows after one separator use [##][n], and so on.
							String bz = "#";
							while ((line = br.readLine()) != null) {
								if (line.equals("##################################################")) {
									bz += "#";
									j = 0;
									continue;
								}
								j++;
								// The -1 limit keeps trailing empty columns, so column i+1 lines
								// up with key [bz][i+1]. Columns without a mapping are left out of
								// the output row.
								String[] values = line.split("~", -1);
								StringBuffer sbf = new StringBuffer();
								for (int i = 0; i < values.length; i++) {
									if (tableKV.get("[" + bz + "][" + (i + 1) + "]") != null) {
										String v = tableKV.get("[" + bz + "]["
												+ (i + 1) + "]");
										if (v.startsWith("=")) {
											// For expressions, both '$' and a bare $ are replaced
											// by the quoted column value before evaluation. For
											// example, =A+$ with column value 5 becomes A+'5'.
											// quoteReplacement keeps any $ or \ in the value
											// literal.
											v = v.replaceAll("'\\$'", "'"
													+ Matcher.quoteReplacement(values[i]) + "'");
											v = v.replaceAll("\\$", "'"
													+ Matcher.quoteReplacement(values[i]) + "'");
											v = ParseExpression.mathExp(pool,
													v.substring(1));
										} else {
											// A mapping of exactly $ copies the column value
											// unchanged.
											if (v.equals("$")) {
												v = values[i];
											} else {
												v = v.replaceAll("$", Matcher.quoteReplacement(values[i]));
											}
										}
										sbf.append(v).append("~");
									}
								}
								line = sbf.toString();
								// Drops the final ~ separator, so mapped values 1 and 2 give the
								// row 1~2.
								line = line.endsWith("~") ? line.substring(0,
										line.length() - 1) : line;
								System.out.println("line:" + line);
								list.add(line);
							}
							resultList.get(0).put("tableData", list);
						}
						// 1: -- 一行一记录---------------------------------------------------------
						else if (flag.charAt(0) == '1') {
							// Each line's columns are put into this clone as col1, col2 and so on.
							// Every mapping is then evaluated against it, giving one output row
							// per line with values in query order.
							DataPool fpo = (DataPool) pool.clone();
							List<String> list = new ArrayList<String>();
							while ((line = br.readLine()) != null) {
								j++;
								String[] values = line.split("~", -1);
								for (int i = 0; i < values.length; i++) {
									fpo.put("col" + (i + 1), values[i]);
								}
								StringBuffer sbf = new StringBuffer();
								for (int i = 0; i < beans.length; i++) {
									String key = beans[i].get("PRTVARIABLE")
											.toString();
									String val = beans[i].get("PRTVALUE")
											.toString().trim();
									if (val.startsWith("=")) {
										val = ParseExpression.mathExp(fpo,
												val.substring(1));
									}
									sbf.append(val).append("~");
								}
								line = sbf.toString();
								line = line.endsWith("~") ? line.substring(0,
										line.length() - 1) : line;
								list.add(line);
							}
							resultList.get(0).put("tableData", list);
						}
						// 2: -- 一行多记录---------------------------------------------------------
						else if (flag.charAt(0) == '2') {
							// The single object is discarded. Instead one object is built per
							// block of the file, each with its own header fields and tableData.
							resultList.clear();
							DataPool myPool = (DataPool) pool.clone();

							HashMap<String, String> configMap = new HashMap<String, String>();
							for (int i = 0; i < beans.length; i++) {
								String key = beans[i].get("PRTVARIABLE").toString();
								String val = beans[i].get("PRTVALUE").toString();
								configMap.put(key, val);
							}
							Map<String, Object> groupObjMap = new HashMap<String, Object>();
							List<String> tableRowList = new ArrayList<String>();
							while ((line = br.readLine()) != null) {
								// A separator line closes the current block. Copies of its rows
								// and fields are added to the result, and both buffers are cleared
								// for the next block.
								if (line.equals("##################################################")) {
									List<String> myList = new ArrayList<String>();
									myList.addAll(tableRowList);
									groupObjMap.put("tableData", myList);

									HashMap<String, Object> groupObj = new HashMap<String, Object>();
									groupObj.putAll(groupObjMap);

									resultList.add(groupObj);
									groupObjMap.clear();
									tableRowList.clear();
									continue;
								}
								// A line without ~ but containing </> is a header made of segments
								// of the form <key>value. Each key/value pair goes into myPool,
								// then every mapping is evaluated, and those whose key lacks #
								// become the block's fields. For example, <A>1</><B>2 splits into
								// <A>1 and <B>2, which set A=1 and B=2.
								if (line.indexOf("~") == -1
										&& line.indexOf("</>") > -1) {
									String[] infos = line.split("</>");
									for (int i = 0; i < infos.length; i++) {
										int index = infos[i].indexOf(">");
										String key = infos[i].substring(1, index);
										String value = infos[i]
												.substring(index + 1);
										myPool.put(key, value);
									}

									for (Map.Entry<String, String> entry : configMap
											.entrySet()) {
										String key = entry.getKey();
										String value = entry.getValue();
										if (value.startsWith("=")) {
											value = ParseExpression.mathExp(myPool,
													value.substring(1));
										}
										if (key.indexOf("#") == -1) {
											groupObjMap.put(key, value);
										}
									}
									continue;
								}
								String[] values = line.split("~", -1);
								StringBuffer sbf = new StringBuffer();
								for (int i = 0; i < values.length; i++) {
									String value = values[i];
									// Data lines use only the [#][n] mappings, and columns without
									// a mapping pass through unchanged. The expressions here are
									// evaluated against pool.
									if (configMap.get("[#][" + (i + 1) + "]") != null) {
										String configValue = configMap.get("[#]["
												+ (i + 1) + "]");
										if (configValue.startsWith("=")) {
											configValue = configValue.replaceAll(
													"'\\$'", "'" + Matcher.quoteReplacement(value) + "'");
											configValue = configValue.replaceAll(
													"\\$", "'" + Matcher.quoteReplacement(value) + "'");
											configValue = ParseExpression.mathExp(
													pool, configValue.substring(1));
										} else {
											if ("$".equals(configValue)) {
												configValue = value;
											} else {
												configValue = configValue.replaceAll(
														"$", Matcher.quoteReplacement(value));
											}
										}
										value = configValue;
									}
									sbf.append(value).append("~");
								}
								line = sbf.toString();
								line = line.endsWith("~") ? line.substring(0,
										line.length() - 1) : line;
								tableRowList.add(line);
							}
							// The rows after the last separator form a final block, which is added
							// even when it has no rows.
							groupObjMap.put("tableData", tableRowList);
							resultList.add(groupObjMap);
						}
						// 关闭文件流
						br.close();
					}
				}
				// json-lib serializes the list, turning nested maps and string lists into JSON
				// objects and arrays.
				String returnString = JSONArray.fromObject(resultList)
						.toString();
				WorkflowLog.userWrite("为凭证系统准备的数据：" + returnString);

				return returnString;
			} else {
				// A template with no mappings is treated as an error. It is caught below, and the
				// method then returns an empty string.
				throw new Exception("指定模板没有任何数据项,模板编号为:" + prtid);
			}
		} catch (Exception e) {
			WorkflowLog.userWrite("准备数据发生异常");
			// The stack trace is logged as text through getStackTrace. The exception is also
			// printed and logged directly.
			getStackTrace(e);
			e.printStackTrace();
			WorkflowLog.userWrite(e);
		}
		return "";
	}

	/**
	 * Renders the exception's stack trace into a string and writes it to the workflow log. If
	 * closing the writer fails, that failure is logged and the trace is still written.
	 */
	private static void getStackTrace(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.close();
		try {
			sw.close();
		} catch (IOException e1) {
			WorkflowLog.userWrite("getStackTrace关闭异常");
		}
		WorkflowLog.userWrite(sw.toString());
	}
}

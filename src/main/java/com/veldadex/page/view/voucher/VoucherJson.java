/*
 * Builds the voucher print data for one workflow instance and returns it as a JSON array string,
 * or "" when no data pool is found or any step fails. It picks a data pool (the session's own pool
 * if its _IS matches the instance, else the user's pool map, else one loaded from the database)
 * and clones it. It then reads the template's pf46 row and pf47 field rows, and the first
 * character of pf46flag picks the mode. Mode 0 fills plain fields and column templates, mode 1
 * evaluates every field per file line, and mode 2 splits the file into groups. Table rows come
 * from a file named in pool entries _TFN1, _TFN2, … whose text contains prtid.
 */
package com.veldadex.page.view.voucher;

import com.veldadex.common.bean.BaseBean;
import com.veldadex.common.bo.UserContext;
import com.veldadex.common.util.Paras;
import com.veldadex.engine.cache.ProductInfo;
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

import org.apache.commons.lang.StringUtils;

/**
 * 
 * 描述 准备数据
 */
public class VoucherJson {

	/**
	 * 描述 准备数据.
	 *
	 * @param request the request
	 * @return 
	 * @throws Exception the exception
	 */
	public static String getJson(HttpServletRequest request) throws Exception {
		// The instance id falls back from instanceid to _ISPAGE to _ISYDP; an empty value counts
		// as missing, and null is passed on if all three are absent.
		String instanceId = request.getParameter("instanceid");
		if (instanceId == null || instanceId.length() == 0)
			instanceId = request.getParameter("_ISPAGE");
		if (instanceId == null || instanceId.length() == 0)
			instanceId = request.getParameter("_ISYDP");
		return getJson(request, instanceId);
	}

	/**
	 * 描述 准备数据.
	 *
	 * @param request the request
	 * @param instanceId the instance id
	 * @return 拼装数据成字符串
	 * @throws Exception the exception
	 */
	public static String getJson(HttpServletRequest request,String instanceId) throws Exception {
		// Holds one map per voucher group: modes 0 and 1 yield a single map, mode 2 one map per
		// file group.
		List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();//返回的结果集合
		String prtid = request.getParameter("prtid");
		UserContext user = (UserContext) request.getSession().getAttribute(Paras.get("session"));
		DataPool dataPool = (DataPool) user.getAttribute("datapool");
		// With no instance id, the session pool's own _IS value becomes the instance id.
		if((instanceId==null||instanceId.trim().length()==0)&&dataPool!=null)instanceId = (String) dataPool.get("_IS");
		WorkflowLog.userWrite("\n【为凭证系统准备数据】，prtid:"+prtid+",instanceId:"+instanceId);
		// A session pool without _IS cannot be matched to the instance and is dropped, which also
		// keeps the toString below off a null.
		if (dataPool != null && instanceId!=null && dataPool.get("_IS") == null)
			dataPool = null;
		// The session pool is kept only if its _IS equals the instance id; e.g. pool _IS "A" with
		// instanceId "B" falls through to the user's pool map, then to the database.
		if (dataPool != null && instanceId!=null) {
			String poolis = dataPool.get("_IS").toString();
			if (!poolis.equals(instanceId)) {
				dataPool = null;
			}
		}
		if (dataPool == null&&instanceId!=null){
			dataPool = user.getPoolMap().get(instanceId);
		}
		if (dataPool == null&& instanceId != null) {
			dataPool = FileUtil.getDataPoolFromDBByInst(instanceId);
		}
		if(dataPool==null){
			WorkflowLog.userWrite("总线数据获取不到");
			return "";
		}
		// All later work reads this clone, or clones of it, instead of the pool found above.
		DataPool pool = (DataPool)dataPool.clone();
		try {
			PersistentTool persistentTool = PersistentTool.getInstance("resources/workflow.cfg.xml", false);//从数据库中获取模板配置
			PageRoll pr = new PageRoll();

			ProductInfo pi = ProductInfo.getInstance();
			// prtid is placed in SQL quotes with each single quote doubled, e.g. a'b becomes a''b.
			String sqlPrtid = escapeSql(prtid);
			String sql46 = "SELECT pf46desc,pf46path,pf46sql,pf46flag,pf46printer FROM " + pi.getSchema() + "pf46 " +
					"WHERE pf46id='" + sqlPrtid + "' and pf46centerid='" + pi.getCenterId() + "' and pf46actflg='1'";
			String sql47 = "SELECT pf47fldid,pf47value FROM " + pi.getSchema() + "pf47 " + 
					"WHERE pf47id='" + sqlPrtid + "' and pf47centerid='" + pi.getCenterId() + "' and pf47actflg='1'";
			pr.setSql(sql46);
			BaseBean[] beans = persistentTool.query(pr);
			WorkflowLog.userWrite("sql46查询："+beans.length);
			// Only the first pf46 row is read; the flag's first character selects mode 0, 1 or 2
			// below.
			String flag = (String) beans[0].get("pf46flag");//首位决定数据的处理方式：0、1、2
			// A null or blank flag becomes "0000"; a shorter flag gets one "0" appended, so "12"
			// becomes "120".
			if (flag == null) {
				flag = "0000";
			}
			if(flag.trim().equals("")){
				flag = "0000";
			}
			if(flag.trim().length()<4){//兼容以前的配置，只有三位的情况，默认第4位为0
				flag = flag.trim() +"0";
			}
			
			pr.setSql(sql47);
			beans = persistentTool.query(pr);
			WorkflowLog.userWrite("sql47查询："+beans.length);
			// A template with no field rows raises an error that the catch below turns into "".
			if (beans == null || beans.length <= 0) {
				throw new Exception("指定模板没有任何数据项,模板编号为:"+prtid);
			}
			boolean isHaveFile=false;
			HashMap<String,String> tableKV=new HashMap<String,String>();
			//resultMap是普通键值对
			Map<String, Object> resultMap = new HashMap<String, Object>();//装着数据
			WorkflowLog.userWrite("flag："+flag);

			// Keys without "[#" are plain fields, and values starting with "=" are evaluated
			// against the pool; keys such as "[#][2]" are column templates kept in tableKV, and
			// they turn on file reading.
			if(flag.charAt(0) == '0'){//通过凭证系统配置取值，含[#的键为表格列的配置
				for(int i = 0; i < beans.length; i++){
					String key = beans[i].get("pf47fldid").toString();
					String val = beans[i].get("pf47value").toString();
					if(key.indexOf("[#")==-1){
						if(val.startsWith("=")){//如果以'='开头，就要用到表达式
							val = ParseExpression.mathExp(pool,val.substring(1));
						}
						val = replaceChar(val);
						
						resultMap.put(key,val);
					}else{
						tableKV.put(key, val);
						val = replaceChar(val);
						isHaveFile=true;//进入文件分析
					}
				}
				
			}else{
				isHaveFile=true;
			}
			// The plain-field map is always element 0; modes 0 and 1 later add tableData to it,
			// while mode 2 clears the list.
			resultList.add(resultMap);//一开始就准备好的内容了
			WorkflowLog.userWrite("isHaveFile:"+isHaveFile);
			if(isHaveFile){
				//读取文件，生成json
				String file = null;//文件总线位
				Object tmp = null;
				int xh=1;
				// Tries _TFN1, _TFN2, … until the first missing entry and takes the first one
				// containing prtid, so a gap in the numbering ends the search; with no match only
				// the plain fields are returned.
				while((tmp = pool.get("_TFN"+xh))!=null){
					if(tmp.toString().indexOf(prtid)>-1){
						file = tmp.toString();
						break;
					}
					xh++;
				}
				WorkflowLog.userWrite("file:"+file);
				if(file!=null){//在总线上找到此凭证的文件
					String line = null;//文件中的每行。
					BufferedReader br = new BufferedReader(FileUtil.getFileFromDB(file));
					int j = 0;// 文件中的行号
					if(flag.charAt(0) == '0'){
						List<String> list = new ArrayList<String>();
						String bz = "#";//放到'#'组里
						while ((line = br.readLine()) != null) {
							// A line of 50 '#' starts the next group: bz grows from "#" to "##",
							// so columns then match keys like "[##][1]"; the separator line itself
							// stays in the list.
							if (line.equals("##################################################")) {
								bz=bz+"#";
								j = 0;// 如有多组情况，行号重新为0
								list.add(line);
								continue;
							}
							j++;
							// Limit -1 keeps trailing empty columns, so "a~b~" gives three values.
							String[] values = line.split("~", -1);//以~为列分隔符
							StringBuffer sbf = new StringBuffer();
							for(int i=0;i<values.length;i++){
								// Columns with no template for the current group are left out of
								// the output row.
								if(tableKV.get("["+bz+"]["+(i+1)+"]")!=null){
									String v = tableKV.get("["+bz+"]["+(i+1)+"]");
									if(v.startsWith("=")){//表达式解析情况，问题是'$'难以处理，所以要替换一下，并且要将$的值做个字符处理，即加个单引号
										// The quoted form '$' is replaced first so the value is
										// not quoted twice, then each bare $ becomes the quoted
										// cell value; e.g. "=$*2" with cell 3 becomes "'3'*2"
										// before evaluation.
										v = v.replaceAll("'\\$'", "'"+Matcher.quoteReplacement(values[i]) + "'");//避免$和$连在一起，最好$和$中间加个空格就好了
										v = v.replaceAll("\\$", "'"+Matcher.quoteReplacement(values[i]) + "'");//$被转义了一次，"\_$"就要"\\$"
										v = ParseExpression.mathExp(pool, v.substring(1));
									}else if(v.equals("$")){//如果就是'$',直接把值放进去.可加空格用法
										v = values[i];
									}else{
										// The regex "$" matches the end of the text, so the cell
										// value is appended to the template text.
										v = v.replaceAll("$", Matcher.quoteReplacement(values[i]));//直接拼接值
									}
									sbf.append(v+"~");
								}
							}
							String s = sbf.toString();
							// Removes the trailing "~" left by the loop.
							line = s.endsWith("~")?s.substring(0,s.length()-1):s;
							line = replaceChar(line);
							list.add(line);//就是去掉了最后一个~
						}
						resultList.get(0).put("tableData", list);
					}else if(flag.charAt(0) == '1'){
						//逐行将列值放入总线col1..colN，再按配置计算每一列
						DataPool fpo = (DataPool)pool.clone();
						List<String> list = new ArrayList<String>();
						while ((line = br.readLine()) != null) {
							j++;
							String[] values = line.split("~", -1);
							for(int i=0;i<values.length;i++){
								fpo.put("col"+(i+1), values[i]);
							}
							StringBuffer sbf = new StringBuffer();
							for(int i = 0; i < beans.length; i++){
								beans[i].get("pf47fldid").toString();
								String val = beans[i].get("pf47value").toString().trim();
								if(val.startsWith("=")){
									val = ParseExpression.mathExp(fpo, val.substring(1));
								}
								sbf.append(val+"~");
							}
							String s = sbf.toString();
							line = s.endsWith("~")?s.substring(0,s.length()-1):s;
							
							line = replaceChar(line);
							list.add(line);//就是去掉了最后一个~
						}
						resultList.get(0).put("tableData", list);//以"tableData"整体存表格行列
					}else if (flag.charAt(0) == '2') {
//						正常的格式"1~2~19.00~17.00~八月份卫生费~2~八月份卫生费人数~"
						resultList.clear();

						// Mode 2 drops the preset map; every group map is built from the file.
						DataPool myPool = (DataPool) pool.clone();
						HashMap<String, String> configMap = new HashMap<String, String>();// 配置数据
						for (int i = 0; i < beans.length; i++) {
							String key = beans[i].get("pf47fldid").toString();
							String val = beans[i].get("pf47value").toString();
							configMap.put(key, val);
						}
						List<String> tableRowList = new ArrayList<String>();
						Map<String, Object> groupObjMap = new HashMap<String, Object>();
						while ((line = br.readLine()) != null) {
							// At a separator, the rows and fields gathered so far become one
							// group; copies are added because the working map and list are cleared
							// and reused.
							if (line.equals("##################################################")) {
								List<String> myList = new ArrayList<String>();
								myList.addAll(tableRowList);
								groupObjMap.put("tableData", myList);
								Map<String, Object> groupObj = new HashMap<String, Object>();
								groupObj.putAll(groupObjMap);
								resultList.add(groupObj);
								groupObjMap.clear();
								tableRowList.clear();
								continue;
							}
							// 没有列分隔符,但有</>时，是以键值对一行一行的形式存在的
							if (line.indexOf("~") == -1 && line.indexOf("</>") > -1) {
								// 格式如：<11>值</>
								String[] infos = line.split("</>");
								// For "<11>value</>", the text between '<' and '>' is the key and
								// the rest is the value, both put into myPool; all fields are then
								// re-evaluated, and keys without "#" become group fields, with
								// later lines overwriting earlier ones.
								for (int i = 0; i < infos.length; i++) {// 设进总线
									int index = infos[i].indexOf(">");
									String key = infos[i].substring(1, index);
									String value = infos[i].substring(index + 1);
									myPool.put(key, value);
								}
								for (Map.Entry<String, String> entry : configMap.entrySet()) {
									String key = entry.getKey();
									String value = entry.getValue();
									if (value.startsWith("=")) {// 当第一个字符为公式时，进行解析
										value = ParseExpression.mathExp(myPool, value.substring(1));
									}

									if (key.indexOf("#") == -1) {// 非表格对应的字段，生成普通的键值对
										groupObjMap.put(key, value);
									}
								}
								continue;
							}
							String[] values = line.split("~", -1);// 以~为列分隔符
							StringBuffer sbf = new StringBuffer();
							for (int i = 0; i < values.length; i++) {
								String value = values[i];
								// Only "[#][n]" templates apply here; columns without one are
								// copied unchanged, whereas mode 0 drops them.
								if (configMap.get("[#][" + (i + 1) + "]") != null) {
									String configValue = configMap.get("[#][" + (i + 1) + "]");
									if (configValue.startsWith("=")) {// 表达式解析情况，问题是'$'难以处理，所以要替换一下，并且要将$的值做个字符处理，即加个单引号
										configValue = configValue.replaceAll("'\\$'", "'" + Matcher.quoteReplacement(value) + "'");// 避免$和$连在一起，最好$和$中间加个空格就好了
										configValue = configValue.replaceAll("\\$", "'" + Matcher.quoteReplacement(value) + "'");// $被转义了一次，"\_$"就要"\\$"
										configValue = ParseExpression.mathExp(pool, configValue.substring(1));
									} else if ("$".equals(configValue)) {// 如果就是'$',直接把值放进去.可加空格用法
										configValue = value;
									} else {
										configValue = configValue.replaceAll("$", Matcher.quoteReplacement(value));// 直接拼接值
									}
									value = configValue;
								}
								sbf.append(value + "~");
							}
							String s = sbf.toString();
							line = s.endsWith("~") ? s.substring(0, s.length() - 1) : s;
							line = replaceChar(line);
							tableRowList.add(line);
						}
						// The rows after the last separator form the final group, so a file ending
						// in a separator adds a group with empty tableData and no fields.
						groupObjMap.put("tableData", tableRowList);
						resultList.add(groupObjMap);
					}
				br.close();
				}
			}
			String returnString = JSONArray.fromObject(resultList).toString();
			WorkflowLog.userWrite("为凭证系统准备的数据："+returnString);
			return returnString;
		} catch (Exception e) {
			WorkflowLog.userWrite("准备数据发生异常");
			getStackTrace(e);
			e.printStackTrace();
			WorkflowLog.userWrite(e);
			return "";
		}
	}
	
	/**
	 * 描述 转义SQL字符串常量中的单引号.
	 *
	 * @param value the value
	 * @return 
	 */
	private static String escapeSql(String value) {
		// Null is returned unchanged, so the concatenation puts the text null into the query.
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}
	
	/**
	 * 描述 字符串替换.
	 *
	 * @param srcStr the src str
	 * @return 
	 */
	private static String replaceChar( String srcStr) {  
		// Puts a backslash before ", :, {, }, [ and ], e.g. a:b becomes a\:b; each step adds only
		// backslashes, which no later step touches, so the order does not matter.
		String str1  = StringUtils.replace(srcStr,"\"","\\\"");
		String str2 = StringUtils.replace(str1,":","\\:");
		String str3  = StringUtils.replace(str2,"{","\\{");
		String str4  = StringUtils.replace(str3,"}","\\}");
		String str5  = StringUtils.replace(str4,"[","\\[");
		String str   = StringUtils.replace(str5,"]","\\]");
		return str;  
	}
	
	/**
	 * <p>方法描述</p>  获得堆栈信息并写入日志
	 * @param e
	 */
    private static void  getStackTrace(Exception e){
    	// Renders the stack trace into a string so that it goes to the workflow log as one entry.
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

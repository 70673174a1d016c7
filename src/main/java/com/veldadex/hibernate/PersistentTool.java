/*
 * Runs native SQL through Hibernate and returns the rows as BaseBean arrays. One instance per
 * configuration resource is cached in a static map under a class-level lock, and each instance
 * owns a session factory built from that configuration. Each query opens its own session, binds
 * the positional parameters from a PageRoll, turns each row into a column-name map and closes the
 * session before returning.
 */
package com.veldadex.hibernate;

import com.veldadex.common.bean.BaseBean;
import com.veldadex.hibernate.databean.PageRoll;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.query.NativeQuery;
import org.hibernate.transform.AliasToEntityMapResultTransformer;

/**
 * 数据库访问：每个Hibernate配置一个共享实例
 */
public class PersistentTool {
	/**
	 * Keyed by configuration resource path and accessed only inside the synchronized getInstance.
	 */
	private static final Map<String, PersistentTool> tools = new HashMap<String, PersistentTool>();

	private SessionFactory sessionFactory;

	private PersistentTool(String cfgResource) {
		sessionFactory = new Configuration().configure(cfgResource).buildSessionFactory();
	}

	/**
	 * @param cfgResource 类路径上的Hibernate配置
	 * @param fresh true时重新建立
	 */
	public static synchronized PersistentTool getInstance(String cfgResource, boolean fresh) {
		PersistentTool tool = tools.get(cfgResource);
		// fresh=true builds a new factory and replaces the cached entry, so later callers get the
		// new one.
		if (tool == null || fresh) {
			tool = new PersistentTool(cfgResource);
			tools.put(cfgResource, tool);
		}
		return tool;
	}

	/**
	 * 执行本地SQL，每行一个BaseBean
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public BaseBean[] query(PageRoll pr) {
		try (Session session = sessionFactory.openSession()) {
			NativeQuery<?> query = session.createNativeQuery(pr.getSql());
			for (int i = 0; i < pr.getParams().length; i++) {
				// Query positions start at 1, so params[0] binds the first ?.
				query.setParameter(i + 1, pr.getParams()[i]);
			}
			// Makes each row a map keyed by column alias, which BaseBean then wraps.
			query.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
			List<?> rows = query.list();
			BaseBean[] beans = new BaseBean[rows.size()];
			for (int i = 0; i < beans.length; i++) {
				beans[i] = new BaseBean((Map<String, Object>) rows.get(i));
			}
			return beans;
		}
	}
}

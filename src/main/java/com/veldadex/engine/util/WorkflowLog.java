/*
 * Sends user-level messages to an SLF4J logger: text at info level, exceptions at error level
 * together with their stack trace.
 */
package com.veldadex.engine.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户日志
 */
public class WorkflowLog {
	private static final Logger logger = LoggerFactory.getLogger(WorkflowLog.class);

	public static void userWrite(String text) {
		logger.info(text);
	}
	public static void userWrite(Exception e) {
		logger.error(e.getMessage(), e);
	}
}

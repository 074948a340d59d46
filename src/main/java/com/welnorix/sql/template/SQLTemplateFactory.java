/*
 * Lazily creates one FreeMarkerSQLTemplate, which all callers share. initialize configures it at
 * most once, and complie renders through it. If complie runs before initialize, rendering uses the
 * engine without those settings.
 */
package com.welnorix.sql.template;

import com.welnorix.sql.template.impl.FreeMarkerSQLTemplate;

import java.util.Map;

public class SQLTemplateFactory {

	private static SQLTemplate sqlTemplate;
	private static volatile boolean isInited = false;

	public static void initialize(Map<String,Object> configs) {
		if(!isInited){
			// The flag is set before configuring, so even if configuring throws, a later call does
			// not try again.
			isInited = true;
			getSQLTemplate().initialize(configs);
		}
	}

	public static String complie(String template, Map context) {
		return getSQLTemplate().complie(template, context);
	}

	private static SQLTemplate getSQLTemplate() {
		if (sqlTemplate == null) {
			sqlTemplate = new FreeMarkerSQLTemplate();
		}
		return sqlTemplate;
	}

	/**
	 * 默认类
	 */
	private static class DefaultSQLTemplate implements SQLTemplate {

		public void initialize(Map<String, Object> configs) {
		}

        @Override
        public String complie(String template, Map<String, Object> context) {
            return template;
        }
	}
}

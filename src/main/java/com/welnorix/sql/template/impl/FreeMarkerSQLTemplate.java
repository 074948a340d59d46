/*
 * Renders SQL text as a FreeMarker template against the caller's parameter map and parses the text
 * again on every call. initialize must run first. It turns on classic-compatible mode, so null or
 * missing values print as empty text instead of failing. It also registers the shared is_empty and
 * is_not_empty functions and the custom object wrapper.
 */
package com.welnorix.sql.template.impl;

import com.welnorix.sql.exception.SqlException;
import com.welnorix.sql.template.SQLTemplate;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

public class FreeMarkerSQLTemplate implements SQLTemplate {

	public static final String IS_NOT_EMPTY_METHOD = "is_not_empty";
	public static final String IS_EMPTY_METHOD = "is_empty";

	private Configuration config = new Configuration();

	@Override
	public void initialize(Map<String, Object> configs) {
		config.setClassicCompatible(true);
		config.setStrictSyntaxMode(false);
		// This default is replaced when configs carries "templateUpdateDelay".
		config.setTemplateUpdateDelay(2);

		config.setSharedVariable(IS_EMPTY_METHOD, new IsEmptyMethod());
		config.setSharedVariable(IS_NOT_EMPTY_METHOD, new IsNotEmptyMethod());

		config.setObjectWrapper(new CustomBeanWrapper());
		// configs must not be null, and the value must be an Integer or the cast throws
		// ClassCastException.
		if (configs.containsKey("templateUpdateDelay")) {
			config.setTemplateUpdateDelay((Integer) configs.get("templateUpdateDelay"));
		}

	}

	@Override
	public String complie(String template, Map<String, Object> context) {
		StringWriter out = new StringWriter();
		try {
			StringReader reader = new StringReader(template);
			// Every call builds a new Template under the same name "tpl", so nothing is cached
			// between calls.
			Template tpl = new Template("tpl", reader, config);
			Environment env = tpl.createProcessingEnvironment(context, out, null);
			env.process();
			return out.toString();
		} catch (Exception e) {
			// Parse and evaluation errors are both rethrown with the message only, without the
			// cause.
			throw new SqlException("sql template complie error:" + e.getMessage());
		}
	}

}

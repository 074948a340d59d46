package com.welnorix.sql.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 命名参数 :name 转换为 ? 占位符
 */
public class SqlParamUtils {

	/**
	 * A name is letters, digits and underscores and ends at the first other character, e.g. "in
	 * (:ids)" gives ids.
	 */
	private static Pattern namedParameterPattern = Pattern.compile(":(\\w+)");

	/**
	 * Names of the :name parameters in the order they appear.
	 */
	public static List<String> parseSqlParams(String sql) {
		List<String> names = new ArrayList<String>();
		Matcher matcher = namedParameterPattern.matcher(sql);
		while (matcher.find()) {
			names.add(matcher.group(1));
		}
		return names;
	}

	/**
	 * Each :name becomes ?, and its value is added to values; a collection or an array becomes one
	 * ? per element, joined by commas, for in (:ids).
	 */
	public static String buildExecutableSQLSupportIn(String sql, Map params, List<Object> values) {
		// StringBuffer, because Matcher.appendReplacement takes one before Java 9.
		StringBuffer sb = new StringBuffer();
		Matcher matcher = namedParameterPattern.matcher(sql);
		while (matcher.find()) {
			// A name absent from params gives null, which binds as a single ? with a null value.
			Object value = params.get(matcher.group(1));
			List<Object> elements = new ArrayList<Object>();
			if (value instanceof Collection) {
				elements.addAll((Collection) value);
			} else if (value != null && value.getClass().isArray()) {
				for (int i = 0; i < Array.getLength(value); i++) {
					elements.add(Array.get(value, i));
				}
			} else {
				elements.add(value);
			}
			// An empty collection or array adds no ?, so "in (:ids)" becomes "in ()".
			StringBuilder marks = new StringBuilder();
			for (Object element : elements) {
				// For [4, 1] this gives "?,?", and 4 then 1 are appended to values in placeholder
				// order after any entries already there.
				marks.append(marks.length() == 0 ? "?" : ",?");
				values.add(element);
			}
			matcher.appendReplacement(sb, marks.toString());
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}

/*
 * Expands optional SQL fragments wrapped in << >>. Each fragment is kept without its markers when
 * every named parameter inside it has a non-null, non-empty value in the map; otherwise it is
 * removed. Parameter names come from SqlParamUtils.parseSqlParams.
 */
package com.welnorix.sql.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlUtils {

	/**
	 * Matches the shortest << ... >> span that contains no further <<. DOTALL lets a span cross
	 * line breaks.
	 */
	private static Pattern dynamicConditionPattern = Pattern.compile("<<(?:(?!<<).)+?>>", Pattern.DOTALL);

	public static String getDynamicNamedSql(String sql, Map<String, ?> params) {
		StringBuffer sb = new StringBuffer();
		Matcher dynamicConditionMatcher = dynamicConditionPattern.matcher(sql);
		while (dynamicConditionMatcher.find()) {
			// 获得动态条件
			String dynamicCondition = dynamicConditionMatcher.group();
			// 获得动态条件中的命名参数
			boolean parametersValid = false;
			for (String parameterName : SqlParamUtils.parseSqlParams(dynamicCondition)) {
				Object value = params.get(parameterName);
				// Only an exact "" counts as empty, so a blank " " keeps the fragment.
				if (value == null || value.equals("")) {
					parametersValid = false;
					break;
				}
				parametersValid = true;
			}
			// This flag stays false for a fragment with no parameters, so such a fragment is
			// dropped.
			if (parametersValid) {
				// 动态条件所有的命名参数都有值的时候 替换掉<<>>
				dynamicConditionMatcher.appendReplacement(sb, Matcher.quoteReplacement(dynamicCondition.substring(2, dynamicCondition.length() - 2)));
			} else {
				// 动态条件所有的命名参数如果有没有值的时候 替换成""
				dynamicConditionMatcher.appendReplacement(sb, "");
			}
		}
		dynamicConditionMatcher.appendTail(sb);
		return sb.toString();
	}

	public static void main(String[] args) {
		String sql = "select * from t_user u  where 1=1 << and u.name = :name >>  << and u.age > :age>>   and status = 1 ";
		HashMap params = new HashMap();
		params.put("age", 10);
		params.put("name", " ");
		params.put("id", 10001);
		
		long start = System.currentTimeMillis();
		String executeSql = SqlUtils.getDynamicNamedSql(sql, params);
		long end = System.currentTimeMillis();
		System.out.println(end - start);
		// Both fragments are kept here, since name is " " and age is 10.
		System.out.println(executeSql);
	}

}

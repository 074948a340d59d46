/*
 * The contract for engines that render SQL from template text and a parameter map.
 */
package com.welnorix.sql.template;

import java.util.Map;

public interface SQLTemplate {

	void initialize(Map<String, Object> configs);

    String complie(String template, Map<String,Object> context);
}

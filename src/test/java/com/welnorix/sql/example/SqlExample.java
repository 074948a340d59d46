/*
 * Runs one in-memory H2 database through the plug-in from a main method: ActiveRecordPlugin starts
 * before SqlPlugin, then one SqlExecutor runs user_create, inserts five users and prints a lookup,
 * an id-list query, a page and an update as JSON. One params map is reused across calls, so keys
 * left in it carry into later ones.
 */
package com.welnorix.sql.example;

import com.jfinal.kit.JsonKit;
import com.jfinal.plugin.activerecord.ActiveRecordPlugin;
import com.jfinal.plugin.activerecord.Page;
import com.jfinal.plugin.activerecord.Record;
import com.welnorix.sql.SqlExecutor;
import com.welnorix.sql.SqlPlugin;
import org.h2.jdbcx.JdbcDataSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the plug-in as a JFinal application does: ActiveRecordPlugin, then SqlPlugin, then
 * SqlExecutor with the SQL files of src/test/resources/sql-ext.
 */
public class SqlExample {

	public static void main(String[] args) {
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:mem:example;MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
		new ActiveRecordPlugin(ds).start();
		new SqlPlugin().start();

		SqlExecutor executor = new SqlExecutor();
		Map<String, Object> params = new HashMap<String, Object>();
		executor.update("user_create", params);
		String[] names = {"ann", "bob", "cat", "dan", "eve"};
		// put overwrites id, name and age on each pass, so every insert sees only the current
		// user.
		for (int i = 0; i < names.length; i++) {
			params.put("id", i + 1);
			params.put("name", names[i]);
			params.put("age", 20 + i);
			executor.update("user_insert", params);
		}

		params.clear();
		params.put("name", "cat");
		System.out.println("findOne name=cat: " + JsonKit.toJson(executor.findOne("user_find", params)));

		params.clear();
		params.put("ids", Arrays.asList(1, 3, 5));
		System.out.println("find ids in (1,3,5): " + JsonKit.toJson(executor.find("user_find", params)));

		Page<Record> page = executor.page("user_find", new HashMap(), 2, 2);
		System.out.println("page start=2 size=2: page " + page.getPageNumber() + " of " + page.getTotalPage()
				+ ", " + page.getTotalRow() + " rows: " + JsonKit.toJson(page.getList()));

		// ids 1, 3 and 5 are still in the map, so the update and the find after it both receive
		// them together with age.
		params.put("age", 40);
		System.out.println("update age=40 where ids in (1,3,5): " + executor.update("user_age", params) + " rows");
		System.out.println("find ids in (1,3,5): " + JsonKit.toJson(executor.find("user_find", params)));
	}
}

/*
 * Exercises SqlExecutor and its helpers against two H2 in-memory databases in MySQL mode,
 * registered as the default and as "second". start() runs once before all tests: it starts both
 * ActiveRecordPlugins before SqlPlugin, runs user_create on both databases and fills only the
 * default one with ids 1 to 4, names ann to dan and ages 20 to 23. Every test shares these
 * databases and the static executor, and JUnit fixes no order among them, so updatesRows leaves
 * age 40 behind and usesNamedDataSource leaves eve in the second database for tests that run
 * later.
 */
package com.welnorix.sql;

import com.jfinal.plugin.activerecord.ActiveRecordPlugin;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Page;
import com.jfinal.plugin.activerecord.Record;
import com.welnorix.sql.exception.SqlException;
import com.welnorix.sql.template.SQLTemplateFactory;
import com.welnorix.sql.util.DbProUtils;
import com.welnorix.sql.util.SqlUtils;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.Assert.*;

public class SqlExecutorTest {

	private static SqlExecutor executor;

	@BeforeClass
	public static void start() {
		new ActiveRecordPlugin(dataSource("main")).start();
		new ActiveRecordPlugin("second", dataSource("second")).start();
		new SqlPlugin().start();
		executor = new SqlExecutor();
		executor.update("user_create", new HashMap());
		new SqlExecutor().use("second").update("user_create", new HashMap());
		String[] names = {"ann", "bob", "cat", "dan"};
		for (int i = 0; i < names.length; i++) {
			assertEquals(1, executor.update("user_insert", params("id", i + 1, "name", names[i], "age", 20 + i)));
		}
	}

	private static JdbcDataSource dataSource(String name) {
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps each in-memory database alive while the JVM runs, even when no
		// connection is open, and DATABASE_TO_LOWER stores unquoted names in lower case.
		ds.setURL("jdbc:h2:mem:" + name + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
		return ds;
	}

	/**
	 * Builds a map from alternating key and value arguments; an odd count throws
	 * ArrayIndexOutOfBoundsException and a non-String key a ClassCastException.
	 */
	private static Map<String, Object> params(Object... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	private static String render(String template, Map<String, Object> params) {
		// trim drops the whitespace around the rendered text, so the tests compare only what the
		// directives produce.
		return SQLTemplateFactory.complie(template, params).trim();
	}

	@Test
	public void findsRowsThroughTemplateAndInList() {
		// Of ids 2 and 3, findOne returns the first row, bob; the next call shows that the name
		// and the id list narrow the result together, leaving only id 3.
		assertEquals("bob", executor.findOne("user_find", params("ids", Arrays.asList(2, 3))).getStr("name"));
		List<Record> rows = executor.find("user_find", params("ids", Arrays.asList(1, 3, 4), "name", "cat"));
		assertEquals(1, rows.size());
		assertEquals(3, rows.get(0).getInt("id").intValue());
		// An int array for :ids yields both rows 1 and 4, in the order the order by sets rather
		// than the array order.
		rows = executor.findForSqlStr("select id from t_user where id in (:ids) order by id", params("ids", new int[]{4, 1}));
		assertEquals(Arrays.asList(1, 4), Arrays.asList(rows.get(0).getInt("id"), rows.get(1).getInt("id")));
	}

	@Test
	public void pagesRows() {
		// Four rows with a size of 3 give page 2 of 2 holding only the fourth row, dan; the call
		// with 2 and 2 lands on the last of two pages.
		Page<Record> page = executor.page("user_find", params(), 3, 3);
		assertEquals(1, page.getList().size());
		assertEquals("dan", page.getList().get(0).getStr("name"));
		assertEquals(2, page.getPageNumber());
		assertEquals(3, page.getPageSize());
		assertEquals(2, page.getTotalPage());
		assertEquals(4, page.getTotalRow());
		page = executor.page("user_find", params(), 2, 2);
		assertEquals(2, page.getTotalPage());
		assertTrue(page.isLastPage());
	}

	@Test
	public void updatesRows() {
		// Two rows match ids 1 and 2; their age stays 40 for any test that runs later.
		assertEquals(2, executor.update("user_age", params("age", 40, "ids", Arrays.asList(1, 2))));
		assertEquals(40, executor.findOne("user_find", params("name", "bob")).getInt("age").intValue());
	}

	@Test
	public void usesNamedDataSource() {
		SqlExecutor second = new SqlExecutor().use("second");
		// The second database starts with no rows, so after this insert it holds exactly one,
		// while the default database still has no eve.
		assertEquals(1, second.update("user_insert", params("id", 9, "name", "eve", "age", 50)));
		assertEquals(1, second.find("user_find", params()).size());
		assertEquals("eve", second.findOne("user_find", params("name", "eve")).getStr("name"));
		assertNull(executor.findOne("user_find", params("name", "eve")));
	}

	@Test
	public void readsConfigOfDbPro() {
		// The named DbPro maps to the config of that name, and the default one to the very config
		// object Db.use() reports.
		assertEquals("second", DbProUtils.getConfig(Db.use("second")).getName());
		assertSame(Db.use().getConfig(), DbProUtils.getConfig(Db.use()));
	}

	@Test
	public void keepsBlocksOnlyWhenEveryParameterHasValue() {
		// A << >> block stays, without its markers, only when each parameter in it has a value: a
		// missing or "" b drops it, a single space keeps it, and the quoted '$' in the last case
		// is copied as written.
		String sql = "where 1=1 << and a = :a and b = :b >>";
		assertEquals("where 1=1 ", SqlUtils.getDynamicNamedSql(sql, params("a", 1)));
		assertEquals("where 1=1 ", SqlUtils.getDynamicNamedSql(sql, params("a", 1, "b", "")));
		assertEquals("where 1=1  and a = :a and b = :b ", SqlUtils.getDynamicNamedSql(sql, params("a", 1, "b", " ")));
		assertEquals("where 1=1  and json_extract(doc, '$.a') = :a ",
				SqlUtils.getDynamicNamedSql("where 1=1 << and json_extract(doc, '$.a') = :a >>", params("a", 1)));
	}

	@Test
	public void templateFunctionsTellEmptyValues() {
		// false counts as a value, not as empty, and so does the number 0; is_empty turns true
		// once any argument is missing, "", an empty list, an empty map or the literal [].
		Map<String, Object> values = params("flag", false, "name", "x", "blank", "", "ids", Collections.emptyList(), "map", new HashMap());
		assertEquals("false", render("${flag}", values));
		assertEquals("yes", render("<#if is_not_empty(flag, name)>yes</#if>", values));
		assertEquals("", render("<#if is_not_empty(flag, missing)>yes</#if>", values));
		assertEquals("", render("<#if is_empty(flag, name, 0)>yes</#if>", values));
		for (String arg : new String[]{"missing", "blank", "ids", "map", "[]"}) {
			// The argument name doubles as the assertion message, so a failure names its case.
			assertEquals(arg, "yes", render("<#if is_empty(name, " + arg + ")>yes</#if>", values));
		}
	}

	@Test
	public void failsOnBadTemplateAndUnknownId() {
		try {
			// is_empty with no arguments fails while rendering, and the error surfaces as a
			// SqlException carrying the template prefix.
			executor.findForSqlStr("select 1 <#if is_empty()>from dual</#if>", params());
			fail();
		} catch (SqlException e) {
			assertTrue(e.getMessage().startsWith("sql template complie error:"));
		}
		try {
			executor.find("no_such_sql", params());
			fail();
		} catch (SqlException e) {
			assertEquals("sql file not found:no_such_sql", e.getMessage());
		}
	}

	@Test
	public void readsOnlySqlFilesOfTheFolderFromJarAndDirectory() throws Exception {
		// The jar holds a .sql file inside sql-ext, a file of the same name in another folder, and
		// a non-SQL file in sql-ext; only the first is read, keyed by its name without .sql.
		File jar = File.createTempFile("sql", ".jar");
		jar.deleteOnExit();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new JarEntry("sql-ext/"));
		out.putNextEntry(new JarEntry("sql-ext/in_jar.sql"));
		out.write("select 1 from dual".getBytes("UTF-8"));
		out.putNextEntry(new JarEntry("other/in_jar.sql"));
		out.write("select 2 from dual".getBytes("UTF-8"));
		out.putNextEntry(new JarEntry("sql-ext/notes.txt"));
		out.close();
		SqlStorage storage = scan(jar);
		assertEquals("select 1 from dual", storage.get("in_jar"));
		assertNotFound(storage, "notes.txt");

		// The space in "my sql" makes the classpath URL carry an encoded character, and the file
		// named mysql, lacking the .sql extension, has to be skipped.
		File dir = new File(Files.createTempDirectory("sql").toFile(), "my sql");
		File sqlDir = new File(dir, "sql-ext");
		sqlDir.mkdirs();
		Files.write(new File(sqlDir, "in_dir.sql").toPath(), "select 3 from dual".getBytes("UTF-8"));
		Files.write(new File(sqlDir, "mysql").toPath(), "not sql".getBytes("UTF-8"));
		storage = scan(dir);
		assertEquals("select 3 from dual", storage.get("in_dir"));
		assertNotFound(storage, "mysql");
	}

	private static SqlStorage scan(File classpath) throws Exception {
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		// A loader with a null parent sees only the given jar or folder plus the bootstrap
		// classes, so the test classpath's own SQL files stay out of the scan; finally restores
		// the previous loader for the other tests.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{classpath.toURI().toURL()}, null));
		try {
			SqlStorage storage = new SqlStorage();
			storage.scan();
			return storage;
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
		}
	}

	/**
	 * Passes only if get throws SqlException with the not-found message for that name.
	 */
	private static void assertNotFound(SqlStorage storage, String name) {
		try {
			storage.get(name);
			fail(name);
		} catch (SqlException e) {
			assertEquals("sql file not found:" + name, e.getMessage());
		}
	}
}

/*
 * Runs SQL against a JFinal database connection, taking the text either by id from the shared
 * SqlStorage or as a string. Every call goes through executeSql, which renders the text as a
 * template with the params, applies the dynamic named-SQL step, and then swaps named parameters
 * for positional placeholders while collecting their values in order. The result goes to DbPro. A
 * data source chosen with use() stays on the instance for all later calls.
 */
package com.welnorix.sql;

import com.welnorix.sql.template.SQLTemplateFactory;
import com.welnorix.sql.util.SqlParamUtils;
import com.welnorix.sql.util.SqlUtils;
import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.DbPro;
import com.jfinal.plugin.activerecord.Page;
import com.jfinal.plugin.activerecord.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SqlExecutor {

	/**
	 * Keys that pageForSqlStr writes into the caller's map, so a caller parameter with the same
	 * name is overwritten.
	 */
	private static final String START_PARAMS = "__start";
	private static final String PAGESIZE_PARAMS = "__size";

	/**
	 * Null selects the default database through Db.use().
	 */
	private String dataSource = null;

	/**
	 * Returns this so the choice can be chained straight into a query call.
	 */
	public SqlExecutor use(String dataSource) {
		this.dataSource = dataSource;
		return this;
	}

	private DbPro getDb() {
		if (dataSource == null) {
			return Db.use();
		} else {
			return Db.use(dataSource);
		}
	}

	public Record findOne(String sqlId, Map params) {

		SqlStorage sqlStorage = SqlStorageFactory.getSqlStorage();
		String originalSql = sqlStorage.get(sqlId);
		SqlContext context = executeSql(originalSql, params);

		return getDb().findFirst(context.sql, context.values);
	}

	public List<Record> find(String sqlId, Map params) {

		SqlStorage sqlStorage = SqlStorageFactory.getSqlStorage();
		String originalSql =  sqlStorage.get(sqlId);
		return findForSqlStr(originalSql, params);

	}

	public List<Record> findForSqlStr(String originalSql, Map params) {
		SqlContext context = executeSql(originalSql, params);
		return getDb().find(context.sql, context.values);
	}

	public Page<Record> page(String sqlId, Map params, int start, int pageSize) {

		SqlStorage sqlStorage = SqlStorageFactory.getSqlStorage();
		String originalSql =  sqlStorage.get(sqlId);
		return pageForSqlStr(originalSql,params,start,pageSize);
	}

	public Page<Record> pageForSqlStr(String originalSql, Map params, int start, int pageSize) {

		// The map is changed in place, so it must be mutable, and both entries remain in it after
		// the call.
		params.put(START_PARAMS, start);
		params.put(PAGESIZE_PARAMS, pageSize);

		// The offset and row count are bound as named parameters, so the database must accept the
		// "limit offset,count" form.
		String querySql = originalSql + " limit :__start,:__size";

		// Wrapping the unpaged SQL as a subquery counts the rows under the same filters; this text
		// does not reference the two limit parameters.
		String countSql = "select count(1) _c from (" + originalSql + ") c";

		SqlContext queryContext = executeSql(querySql, params);
		SqlContext countContext = executeSql(countSql, params);

		long total = getDb().queryLong(countContext.sql, countContext.values);
		List<Record> list = getDb().find(queryContext.sql, queryContext.values);

		// start is a row offset: start 20 with pageSize 10 gives page 3, and a pageSize of 0
		// throws ArithmeticException here.
		int pageNumber = start / pageSize + 1;
		// Ceiling division, e.g. total 25 with pageSize 10 gives (25 + 9) / 10 = 3 pages.
		int totalPage = (int) ((total + pageSize - 1) / pageSize);
		return new Page<Record>(list, pageNumber, pageSize, totalPage, (int) total);
	}

	public int updateForStr(String sql,Map params){
		SqlContext queryContext = executeSql(sql, params);
		return getDb().update(queryContext.sql, queryContext.values);
	}

	public int update(String sqlId, Map params) {

		SqlStorage sqlStorage = SqlStorageFactory.getSqlStorage();
		String originalSql =  sqlStorage.get(sqlId);
		return updateForStr(originalSql,params);
	}

	/**
	 * The order matters: template rendering comes first, because only its output holds the final
	 * named parameters that the last step binds.
	 */
	private static SqlContext executeSql(String originalSql, Map params) {

		originalSql = SQLTemplateFactory.complie(originalSql, params);

		originalSql = SqlUtils.getDynamicNamedSql(originalSql, params);

		List<Object> paramsValues = new ArrayList<Object>();
		String exeSql = SqlParamUtils.buildExecutableSQLSupportIn(originalSql, params, paramsValues);
		Object[] values = paramsValues.toArray(new Object[paramsValues.size()]);
		return new SqlContext(exeSql, values);

	}

	private static class SqlContext {
		public String sql;
		public Object[] values;

		public SqlContext(String sql, Object[] values) {
			this.sql = sql;
			this.values = values;
		}
	}

}

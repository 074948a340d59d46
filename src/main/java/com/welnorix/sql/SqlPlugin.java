/*
 * A JFinal plugin whose start() configures the template engine with the update delay and then
 * scans the SQL files for the configured folder and suffix. The setters only take effect if they
 * are called before start(). stop() does nothing.
 */
package com.welnorix.sql;

import com.welnorix.sql.template.SQLTemplateFactory;
import com.jfinal.plugin.IPlugin;

import java.util.HashMap;
import java.util.Map;

public class SqlPlugin implements IPlugin {

    /**
     * Passed to the engine under the key "templateUpdateDelay".
     */
    private int templateUpdateDelay = 2;
    /**
     * Null keeps SqlStorage's own defaults, the folder "sql-ext" and the suffix ".sql".
     */
    private String sqlPath = null;
    private String sqlSuffix = null;

    @Override
    public boolean start() {
        Map<String, Object> configs = new HashMap<>();
        configs.put("templateUpdateDelay", templateUpdateDelay);
        // The factory configures the engine only once, so later starts do not change the delay.
        SQLTemplateFactory.initialize(configs);
        SqlStorageFactory.initialize(sqlPath,sqlSuffix);
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    public int getTemplateUpdateDelay() {
        return templateUpdateDelay;
    }

    public void setTemplateUpdateDelay(int templateUpdateDelay) {
        this.templateUpdateDelay = templateUpdateDelay;
    }

    public String getSqlPath() {
        return sqlPath;
    }

    public void setSqlPath(String sqlPath) {
        this.sqlPath = sqlPath;
    }

    public String getSqlSuffix() {
        return sqlSuffix;
    }

    public void setSqlSuffix(String sqlSuffix) {
        this.sqlSuffix = sqlSuffix;
    }
}

/*
 * Reads the Config from a DbPro instance's field named "config" by reflection, first looking the
 * instance up in a static map.
 */
package com.welnorix.sql.util;

import com.jfinal.plugin.activerecord.Config;
import com.jfinal.plugin.activerecord.DbPro;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class DbProUtils {
	private static Map<DbPro,Config> cache = new HashMap<>();
	public static Config getConfig(DbPro dbPro) {
		Config config = cache.get(dbPro);
		if(config==null) {
			Class cls = dbPro.getClass();
			try {
				Field field = cls.getDeclaredField("config");
				field.setAccessible(true);
				config =(Config) field.get(dbPro);
			} catch (Exception e) {
				// Any reflection failure, such as a missing field, is rethrown unchecked with only
				// the original message.
				throw new RuntimeException(e.getMessage());
			}
		}
		return config;
	}

}

/*
 * Loads SQL text files from a classpath folder, whether in plain directories or inside jars, into
 * one map. Each entry is keyed by its bare file name without the suffix. get() refuses to work
 * until scan() has finished. A file found later replaces an earlier one with the same key, even
 * when the two sit in different subfolders or classpath roots.
 */
package com.welnorix.sql;

import com.welnorix.sql.exception.SqlException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * SQL存储
 *
 * */
public class SqlStorage {

    /**
     * A classpath-relative folder name that is resolved through the context class loader.
     */
    private String path = "sql-ext";
    private String suffix = ".sql";
    /**
     * The suffix is quoted, so the dot in ".sql" matches only a dot.
     */
    private Pattern pattern = Pattern.compile(Pattern.quote(suffix) + "$");
    /**
     * Keys carry no folder part, e.g. "a/list.sql" and "b/list.sql" both map to "list".
     */
    private Map<String, String> sqls = new HashMap<String, String>();
    /**
     * Set only after a scan completes without an IOException.
     */
    private boolean initialized = false;

    /**
     * Package-private, so code outside the package gets its instance from SqlStorageFactory.
     */
    SqlStorage() {

    }

    /**
     * Never returns null: an unknown name throws SqlException.
     */
    public String get(String name) {
        check();
        String sql = sqls.get(name);
        if (sql == null) {
            throw new SqlException("sql file not found:" + name);
        }
        return sql;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
        // The pattern is rebuilt so that matching follows the new suffix; files that were already
        // loaded are not reloaded.
        this.pattern = Pattern.compile(Pattern.quote(suffix) + "$");
    }

    /**
     * The map is never cleared, so a second scan adds to or replaces entries but keeps keys whose
     * files are gone.
     */
    public void scan() {
        try {
            doScan();
            initialized = true;
        } catch (IOException e) {
            throw new SqlException("初始化异常:" + e.getMessage());
        }
    }

    private void check() {
        if (!initialized) {
            throw new SqlException("还没有初始化");
        }
    }

    private void doScan() throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Each classpath root that contains the folder yields its own URL.
        Enumeration<URL> dirs = loader.getResources(path);
        while (dirs.hasMoreElements()) {
            URL url = dirs.nextElement();
            // URLs with protocols other than "file" and "jar" are skipped.
            String protocol = url.getProtocol();
            if ("file".equals(protocol)) {
                // Going through a URI decodes escaped characters in the path, such as %20.
                File file = new File(URI.create(url.toString()));
                Path path = Paths.get(file.getAbsolutePath());
                // The walk also descends into subfolders.
                walkFileAtDir(path);
            } else if ("jar".equals(protocol)) {
                // The connection exposes the whole jar, so walkFileAtJar filters its entries by
                // the folder prefix.
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                JarFile jar = connection.getJarFile();
                walkFileAtJar(jar);
            }
        }
    }

    private void addSql(String name, String sql) {
        sqls.put(name, sql);
    }

    private void walkFileAtDir(Path path) throws IOException {
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                throws IOException {
                String fileName = file.toFile().getName();
                if (pattern.matcher(fileName).find()) {
                    // Contents are read as UTF-8.
                    addSql(buildKeyName(fileName), new String(Files.readAllBytes(file), "UTF-8"));
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void walkFileAtJar(JarFile jar) throws IOException {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            // Only files under the folder with the suffix are loaded, as for directories.
            if (!entry.isDirectory() && entry.getName().startsWith(path + "/")
                && pattern.matcher(entry.getName()).find()) {
                // For "sql-ext/user/list.sql" the name becomes "list.sql" and the key "list".
                int index = entry.getName().lastIndexOf("/");
                String name = entry.getName().substring(index + 1);
                addSql(buildKeyName(name), readFromJar(jar, entry));
            }
        }
    }

    private String readFromJar(JarFile jar, JarEntry entry) throws IOException {
        // try-with-resources closes the entry stream; the buffer copies chunks until read returns
        // -1.
        try (InputStream inputStream = jar.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int count;
            while ((count = inputStream.read(buf)) != -1) {
                out.write(buf, 0, count);
            }
            return new String(out.toByteArray(), "UTF-8");
        }
    }

    /**
     * Strips the suffix, e.g. "user.sql" becomes "user"; a name without the suffix is returned
     * unchanged.
     */
    private String buildKeyName(String name) {
        if (name.endsWith(suffix)) {
            return name.substring(0, name.length() - suffix.length());
        }
        return name;
    }
}

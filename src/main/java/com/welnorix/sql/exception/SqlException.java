/*
 * An unchecked exception carrying only a message, used for storage, scan and template failures.
 */
package com.welnorix.sql.exception;

/**
 * 异常处理
 *
 * */
public class SqlException extends RuntimeException {

    public SqlException(String message) {
        super(message);
    }
}

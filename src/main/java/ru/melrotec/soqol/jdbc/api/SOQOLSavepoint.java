/*
 * A Savepoint that builds the SQL text to set, release or roll back to it.
 */
package ru.melrotec.soqol.jdbc.api;

import java.sql.Savepoint;

public interface SOQOLSavepoint extends Savepoint {

    String composeSetSavepointSql();

    String composeReleaseSavepointSql();
        
    String composeRollbackSavepointSql();
}

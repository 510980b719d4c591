/*
 * Receives notice when a child closable opens or closes; only the close notice may throw.
 */
package ru.melrotec.soqol.jdbc.api;

import java.sql.SQLException;

public interface SOQOLHasClosable {

    void onOpenChildClosable(SOQOLAutoCloseable closable);
    
    void onCloseChildClosable(SOQOLAutoCloseable closable) throws SQLException;
}

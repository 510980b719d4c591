/*
 * Exposes the SOQOLStatement this object is linked to.
 */
package ru.melrotec.soqol.jdbc.api;

public interface SOQOLHasStatement {

    SOQOLStatement getStatement();
}

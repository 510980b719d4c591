/*
 * Gives an object a string identifier.
 */
package ru.melrotec.soqol.jdbc.api;

public interface SOQOLHasObjectId {

    String getObjectId();
}

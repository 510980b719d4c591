/*
 * Holds a handle as a byte array, with one call to free the handle and another to free the object.
 */
package ru.melrotec.soqol.jdbc.api;

public interface SOQOLHandleHolder {

    byte[] getHandle();

    void setHandle(byte[] handle);
    
    void freeHandle();

    void free();
}

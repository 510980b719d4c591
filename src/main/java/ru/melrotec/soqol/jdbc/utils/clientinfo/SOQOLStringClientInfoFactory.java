/*
 * Client-info factory for free-text properties, used by SOQOLClientInfoImpl with a 2048 limit for
 * any name that has no registered factory.
 */
package ru.melrotec.soqol.jdbc.utils.clientinfo;

public class SOQOLStringClientInfoFactory extends SOQOLAbstractClientInfoFactory<String> {
    public SOQOLStringClientInfoFactory(String name, int maxLength, String defaultValue, String description) {
        super(name, maxLength, defaultValue, description);
    }

    @Override
    public SOQOLStringClientInfo createClientInfo(String stringValue) {
        return new SOQOLStringClientInfo(stringValue);
    }

    public class SOQOLStringClientInfo extends SOQOLAbstractClientInfoFactory.SOQOLAbstractClientInfo {
        public SOQOLStringClientInfo(String stringValue) {
            super(stringValue);
        }

        @Override
        protected String convertStringToValue() {
            // The typed value is the raw string itself, so getValue and getStringValue return the
            // same object.
            return getStringValue();
        }
    }
}

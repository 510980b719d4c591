/*
 * Describes one client-info property (name, max length, default, description) and builds typed
 * holders for its values. Each SOQOLAbstractClientInfo keeps the raw string and a value that the
 * subclass's convertStringToValue converts once, at construction.
 */
package ru.melrotec.soqol.jdbc.utils.clientinfo;

public abstract class SOQOLAbstractClientInfoFactory<T> {
    private final String clientInfoName;
    private final String defaultValue;
    private final String description;
    private final int maxLength;

    protected SOQOLAbstractClientInfoFactory(String name, int maxLength, String defaultValue, String description) {
        this.clientInfoName = name;
        this.maxLength = maxLength;
        this.defaultValue = defaultValue;
        this.description = description;
    }

    public abstract SOQOLAbstractClientInfo createClientInfo(String stringValue);


    public String getClientInfoName() {
        return clientInfoName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public static abstract class SOQOLAbstractClientInfo<T> {
        private final T value;
        private final String stringValue;

        protected SOQOLAbstractClientInfo(String stringValue) {
            // stringValue must be assigned before the conversion call, because subclass
            // conversions read it through getStringValue.
            this.stringValue = stringValue;
            this.value = convertStringToValue();
        }

        /**
         * Called from the superclass constructor, so overrides must not rely on their own fields
         * being initialized yet.
         */
        protected abstract T convertStringToValue();

        public T getValue() {
            return value;
        }

        public String getStringValue() {
            return stringValue;
        }
    }
}

/*
 * Client-info factory whose values are parsed into java.nio Charset objects.
 */
package ru.melrotec.soqol.jdbc.utils.clientinfo;

import java.nio.charset.Charset;

public class SOQOLCharsetClientInfoFactory extends SOQOLAbstractClientInfoFactory<Charset> {
    public SOQOLCharsetClientInfoFactory(String name, int maxLength, String defaultValue, String description) {
        super(name, maxLength, defaultValue, description);
    }

    @Override
    public SOQOLCharsetClientInfo createClientInfo(String stringValue) {
        return new SOQOLCharsetClientInfo(stringValue);
    }

    public class SOQOLCharsetClientInfo extends SOQOLAbstractClientInfoFactory.SOQOLAbstractClientInfo {
        public SOQOLCharsetClientInfo(String stringValue) {
            super(stringValue);
        }

        @Override
        protected Charset convertStringToValue() {
            // Charset.forName throws an unchecked exception for an illegal or unsupported name,
            // and that exception comes out of the holder's constructor and so out of
            // createClientInfo.
            return Charset.forName(getStringValue());
        }
    }
}

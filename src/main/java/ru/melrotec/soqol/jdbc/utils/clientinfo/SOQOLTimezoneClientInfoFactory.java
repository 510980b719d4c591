/*
 * Client-info factory whose values are parsed into java.util TimeZone objects.
 */
package ru.melrotec.soqol.jdbc.utils.clientinfo;

import java.util.TimeZone;

public class SOQOLTimezoneClientInfoFactory extends SOQOLAbstractClientInfoFactory<TimeZone> {
    public SOQOLTimezoneClientInfoFactory(String name, int maxLength, String defaultValue, String description) {
        super(name, maxLength, defaultValue, description);
    }

    @Override
    public SOQOLTimezoneClientInfo createClientInfo(String stringValue) {
        return new SOQOLTimezoneClientInfo(stringValue);
    }

    public  class SOQOLTimezoneClientInfo extends SOQOLAbstractClientInfoFactory.SOQOLAbstractClientInfo {
        public SOQOLTimezoneClientInfo(String stringValue) {
            super(stringValue);
        }

        @Override
        protected TimeZone convertStringToValue() {
            // TimeZone.getTimeZone does not throw on an unknown ID but returns the GMT zone, so
            // any string within the length limit is accepted.
            return TimeZone.getTimeZone(getStringValue());
        }
    }
}

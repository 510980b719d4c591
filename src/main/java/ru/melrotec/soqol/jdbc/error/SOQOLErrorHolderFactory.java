/*
 * Gives out a new, empty SOQOLErrorHolderImpl on every call.
 */
package ru.melrotec.soqol.jdbc.error;

import ru.melrotec.soqol.jdbc.api.SOQOLErrorHolder;

public abstract class SOQOLErrorHolderFactory {
	
	public static SOQOLErrorHolder createErrorHolder() {
		return new SOQOLErrorHolderImpl();
	}
}

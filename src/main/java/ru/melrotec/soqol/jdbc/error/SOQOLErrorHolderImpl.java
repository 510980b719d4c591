/*
 * Collects the native errors reported during one call and joins them into a single message. Errors
 * carrying the broken-pipe code are dropped when added, so they never appear in the message and do
 * not make hasError true. setTagToLastError lets a caller attach a tag to the newest kept entry
 * after it was added.
 */
package ru.melrotec.soqol.jdbc.error;

import java.util.ArrayList;
import java.util.List;

import ru.melrotec.soqol.jdbc.api.SOQOLErrorHolder;
import ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils;

public class SOQOLErrorHolderImpl implements SOQOLErrorHolder {
    private static final int BROKEN_PIPE_ERROR = -24006;
    private final List<SOQOLErrorItem> errorItems = new ArrayList<>(1);
	
	@Override
    public void addError(final int nativeCode, final long nativeTag, final String message) {
        if (nativeCode != BROKEN_PIPE_ERROR) {
            errorItems.add(new SOQOLErrorItem(nativeCode, nativeTag, message));
        }
    }

	@Override
    public String getMessage() {
        String retVal = "";
        for (int i = 0; i < errorItems.size(); i++) {
            String msg = SOQOLExceptionUtils.composeErrorMessage(errorItems.get(i).getNativeCode(),
                    errorItems.get(i).getNativeTag(),
                    errorItems.get(i).getMessage());
            // Messages are joined with "; " and no leading separator, so two errors give "a; b",
            // and with no items the result is the empty string.
            retVal += (retVal.isEmpty() ? "" : "; ") + msg;
        }
        return retVal;
    }

	@Override
    public boolean hasError() {
        return !errorItems.isEmpty();
    }

	@Override
    public void setTagToLastError(long tag) {
        // Does nothing when no error was kept, which includes the case where only broken-pipe
        // errors arrived.
        if (!errorItems.isEmpty()) {
            errorItems.get(errorItems.size() - 1).setNativeTag(tag);
        }
    }
}

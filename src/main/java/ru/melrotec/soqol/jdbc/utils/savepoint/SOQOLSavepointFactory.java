/*
 * Creates driver savepoints with ids from one shared counter, and rebuilds them from the text a
 * savepoint prints. Each savepoint renders as SP_<hex id>_<name> through toString. The SQL it
 * composes names only SP_<hex id>, so a given name never enters the SAVEPOINT, RELEASE or ROLLBACK
 * TO statements.
 */
package ru.melrotec.soqol.jdbc.utils.savepoint;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.melrotec.soqol.jdbc.api.SOQOLSavepoint;
import ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils;

import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_NAMED_SAVEPOINT;
import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_UNNAMED_SAVEPOINT;
import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_WRONG_SAVEPOINT;

public abstract class SOQOLSavepointFactory {

    /**
     * Shared by all factory calls; addAndGet is atomic, so concurrent callers get distinct ids,
     * starting at 1.
     */
    private static final AtomicLong idHolder = new AtomicLong(0);

    public static SOQOLSavepoint createSavepoint() {
        return new SOQOLSavepointImpl(idHolder.addAndGet(1));
    }

    public static SOQOLSavepoint createSavepoint(String name) {
        return new SOQOLSavepointImpl(idHolder.addAndGet(1), name);
    }

    /**
     * A null savepoint, or one whose toString is blank, yields null with no error. "SP_1A_orders"
     * gives id 26 and name "orders", and "SP_1A_" gives id 26 with no name.
     */
    public static SOQOLSavepoint createSavepoint(Savepoint sp) throws SQLException {
        SOQOLSavepoint spRes = null;
        String spStr = sp != null ? sp.toString() : null;
        if (spStr != null && !spStr.trim().isEmpty()) {
            String pattern = "SP_((?<id>[^\\_]+)?_)(?<name>.*)";
            Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
            Matcher m = p.matcher(spStr);
            // find matches anywhere in the text, and the name takes the rest of it, with DOTALL
            // letting it include newlines. The id cannot contain an underscore, so any later
            // underscores stay in the name.
            if (m.find()) {
                String idStr = m.group("id");
                String name = m.group("name");
                try {
                    // A missing id group leaves idStr null; that, or a non-hex id, makes parseLong
                    // throw and leads to the SOQOL_WRONG_SAVEPOINT call below.
                    spRes = new SOQOLSavepointImpl(Long.parseLong(idStr, 16), name);
                } catch (Exception ex) {
                    spRes = null;
                }
            }
            if (spRes == null) {
                SOQOLExceptionUtils.checkAndThrowException(SOQOL_WRONG_SAVEPOINT, SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_WRONG_SAVEPOINT), null, null, spStr != null ? spStr : "<null>");
            }
        }
        return spRes;
    }

    private static class SOQOLSavepointImpl implements SOQOLSavepoint {
        private final long id;
        private final String name;
        private final String sqlName;

        private SOQOLSavepointImpl(long id) {
            this(id, null);
        }

        private SOQOLSavepointImpl(long id, String name) {
            this.id = id;
            // A blank name counts as unnamed, so "SP_1A_" parses back to the same unnamed
            // savepoint.
            this.name = name == null || name.trim().isEmpty() ? null : name.trim();
            this.sqlName = composeName();
        }

        @Override
        public int getSavepointId() throws SQLException {
            if (this.name != null) {
                SOQOLExceptionUtils.checkAndThrowException(SOQOL_NAMED_SAVEPOINT, SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_NAMED_SAVEPOINT), null, null);
            }
            // The cast keeps only the low 32 bits of the id.
            return (int) this.id;
        }

        @Override
        public String getSavepointName() throws SQLException {
            if (this.name == null) {
                SOQOLExceptionUtils.checkAndThrowException(SOQOL_UNNAMED_SAVEPOINT, SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_UNNAMED_SAVEPOINT), null, null);
            }
            return this.name;
        }

        @Override
        public String composeSetSavepointSql() {
            return "SAVEPOINT " + this.sqlName;
        }

        @Override
        public String composeReleaseSavepointSql() {
            return "RELEASE SAVEPOINT " + this.sqlName;
        }

        @Override
        public String composeRollbackSavepointSql() {
            return "ROLLBACK TO SAVEPOINT " + this.sqlName;
        }

        @Override
        public String toString() {
            return String.format("SP_%X_%s", this.id, this.name != null ? this.name : "");
        }

        private String composeName() {
            return String.format("SP_%X", this.id);
        }

    }

}

/*
 * Rewrites JDBC escape clauses in SQL text, such as {fn ...}, {ts ...}, {d ...}, {oj ...}, {call
 * ...}, {escape ...} and {limit ...}, into plain SQL, while quoted text and comments are copied
 * unchanged. The public process method checks the flag and the static cache, then builds a
 * per-call instance whose recursive escapeSql walks the characters and tracks quotes, comments and
 * braces in a SyntaxToken. Each complete brace group goes to processEscapeToken, which picks an
 * EscapeSyntax through a QuickHashMap lookup on the lowercased text. The fn form continues to
 * processEscapeFunction, where a FunctionProcessor's regex rewrites the call. Both enums register
 * their names in the static maps from their constructors, and the function table also yields the
 * comma-separated name lists.
 */
package ru.melrotec.soqol.jdbc.utils.processor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import ru.melrotec.soqol.jdbc.utils.SOQOLDriverParams;
import ru.melrotec.soqol.jdbc.utils.cache.CacheKey;
import ru.melrotec.soqol.jdbc.utils.cache.LRUCache;
import ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils;

import static java.util.regex.Pattern.CASE_INSENSITIVE;
import static java.util.regex.Pattern.DOTALL;
import static java.util.regex.Pattern.MULTILINE;
import static java.util.regex.Pattern.UNICODE_CASE;
import static java.util.regex.Pattern.compile;
import static ru.melrotec.soqol.jdbc.utils.exceptions.SOQOLExceptionUtils.SOQOL_ESCAPE_SYNTAX_ERROR;

/**
 * Escape processor
 */
public class EscapeProcessor {
    /**
     * Cache for processed SQLs
     */
    private final static LRUCache<CacheKey, String> sqlCache = new LRUCache<>(Math.max(SOQOLDriverParams.getDriverEscapeSyntaxCacheSize(), 0));

    /**
     * Map of escape syntaxes
     */
    private final static QuickHashMap<EscapeSyntax> escapeSyntaxMap =
            new QuickHashMap<>(new HashSet<>(Arrays.asList(
                    ' ',
                    '\t',
                    '\n',
                    '\r',
                    '\'',
                    '"',
                    '/',
                    '-')));

    /**
     * Map of escape functions
     */
    private final static QuickHashMap<FunctionProcessor> functionProcessorMap =
            new QuickHashMap<>(new HashSet<>(Arrays.asList(
                    ' ',
                    '\t',
                    '\n',
                    '\r',
                    '\'',
                    '"',
                    '/',
                    '-',
                    '(')));

    /**
     * Numeric functions
     */
    private static String numericFunctionsList = null;

    /**
     * String functions
     */
    private static String stringFunctionsList = null;

    /**
     * TimeDate functions
     */
    private static String timeDateFunctionsList = null;

    /**
     * System functions
     */
    private static String systemFunctionsList = null;

    /**
     * Token parsing stages
     */
    enum Stage {
        /**
         * No token is open, so each character is looked at as plain SQL.
         */
        NONE,
        /**
         * A '/' or '-' has been read, and the next character decides whether a comment starts.
         */
        SUSPECT,
        /**
         * Inside a token, waiting for its closing character; quotes and braces open directly in
         * this stage.
         */
        PROCESS,
        /**
         * Set the moment the closer is found, just before copyPart resets the token to NONE.
         */
        END
    }

    /**
     * Token types
     */
    enum Token {
        /**
         * Plain SQL: each character is appended as soon as it is read.
         */
        NONE,
        /**
         * A single-quoted literal, copied from its opening to its closing apostrophe; 'it''s'
         * closes one literal at the second apostrophe and opens the next, so the output is still
         * identical.
         */
        APOSTROPHE,
        /**
         * A double-quoted name, copied the same way; a brace inside it is never taken as an
         * escape.
         */
        QUOTES,
        /**
         * A brace group, scanned by a nested escapeSql call and then rewritten.
         */
        ESCAPESEQUENCE,
        /**
         * A slash-star comment, copied whole, closing star-slash included.
         */
        MULTILINECOMMENT,
        /**
         * Two dashes up to the newline, which is copied with it; at the end of input the rest of
         * the text is copied.
         */
        ONELINECOMMENT
    }

    /**
     * Escape syntax
     */
    enum EscapeSyntax {
        /**
         * Drops the two letters of fn from both the original and the lowercased text and trims, so
         * {fn ucase(x)} reaches processEscapeFunction as ucase(x).
         */
        SCALARFUNCTION("fn", new SyntaxProcessor() {
            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) throws Exception {
                return processEscapeFunction(token, srcStr.substring(2).trim(), lowerStr.substring(2).trim());
            }
        }),
        /**
         * {ts 'value'} becomes cast('value' as timestamp); the original-case text is used, so the
         * literal keeps its case.
         */
        TIMESTAMPLITERAL("ts", new SyntaxProcessor() {
            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) throws StringIndexOutOfBoundsException {
                return "cast(" + srcStr.substring(2).trim() + " as timestamp)";
            }
        }),
        /**
         * Only one letter is dropped here, so {d col} becomes cast(col as date).
         */
        DATELITERAL("d", new SyntaxProcessor() {
            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) throws StringIndexOutOfBoundsException {
                return "cast(" + srcStr.substring(1).trim() + " as date)";
            }
        }),
        /**
         * A null processor makes processEscapeToken reject this form as unsupported, not as
         * unknown.
         */
        TIMELITERAL("t", null),
        /**
         * Keeps only the join text after oj, and the braces are already gone, so {oj a left join b
         * on c} becomes a left join b on c.
         */
        OUTERJOIN("oj", new SyntaxProcessor() {
            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) throws StringIndexOutOfBoundsException {
                return srcStr.substring(2).trim();
            }
        }),
        /**
         * The body comes back unchanged but without its braces, so {call p(?)} becomes call p(?).
         */
        STOREDPROCEDURE("call", new SyntaxProcessor() {
            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return srcStr;
            }
        }),
        /**
         * Null processor: a lookup that lands here is reported as unsupported escape syntax.
         */
        STOREDFUNCTION("?", null),
        /**
         * Passes through with only the braces removed, e.g. {escape '!'} becomes escape '!'.
         */
        LIKEESCAPE("escape", new SyntaxProcessor() {
            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return srcStr;
            }
        }),
        /**
         * Same pass-through, so {limit 10} becomes limit 10.
         */
        LIMIT("limit", new SyntaxProcessor() {
            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return srcStr;
            }
        }),
        /**
         * Returned by findEscapeSyntax on a miss; processEscapeToken turns it into a Wrong escape
         * syntax error.
         */
        NONE("_none_", null);

        /**
         * Null for syntaxes that are known but not supported; processEscapeToken checks it before
         * calling.
         */
        final private SyntaxProcessor processor;

        /**
         * Each constant adds itself to escapeSyntaxMap as the enum class initialises, so the map
         * is filled before findEscapeSyntax can run. The outer static fields must already exist,
         * and the outer static initialisers here do not touch these enums.
         */
        private EscapeSyntax(final String name, final SyntaxProcessor p) {
            processor = p;
            escapeSyntaxMap.put(name.toCharArray(), this);
        }

        /**
         * Find syntax processor by name
         *
         * @param escapeSyntaxString escape syntax name
         * @return object escape syntax
         */
        public static EscapeSyntax findEscapeSyntax(final char[] escapeSyntaxString) {
            // The lookup receives the whole lowercased escape body, such as fn ucase(x), not just
            // a keyword; the match is decided by QuickHashMap and the separator characters it was
            // built with.
            final EscapeSyntax escapeSyntax = escapeSyntaxMap.get(escapeSyntaxString);

            // Never returns null: a miss maps to NONE, which callers switch on.
            return escapeSyntax != null ? escapeSyntax : NONE;
        }
    }

    /**
     * Functions type
     */
    enum FunctionType {
        NUMERIC,
        STRING,
        TIMEDATE,
        SYSTEM,
        NONE
    }

    /**
     * Escape function
     */
    enum FunctionProcessor {
        // The numeric functions
        ABS("abs", FunctionType.NUMERIC, new SyntaxProcessor() {
            // Name-only processors replace the leading name, the first case-insensitive
            // occurrence in the function text, and keep the rest, so "abs(x)" becomes "ABS(x)".
            final private Pattern pattern = compile("abs", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceFirst("ABS");
            }
        }),
        /**
         * Names with a null processor are still known, so {fn acos(x)} fails as unsupported rather
         * than unknown, and getFunctionList leaves them out of the name lists.
         */
        ACOS("acos", FunctionType.NUMERIC, null),
        ASIN("asin", FunctionType.NUMERIC, null),
        ATAN2("atan2", FunctionType.NUMERIC, null),
        ATAN("atan", FunctionType.NUMERIC, null),
        CEILING("ceiling", FunctionType.NUMERIC, null),
        COS("cos", FunctionType.NUMERIC, null),
        COT("cot", FunctionType.NUMERIC, null),
        DEGREES("degrees", FunctionType.NUMERIC, null),
        EXP("exp", FunctionType.NUMERIC, null),
        FLOOR("floor", FunctionType.NUMERIC, null),
        LOG10("log10", FunctionType.NUMERIC, null),
        LOG("log", FunctionType.NUMERIC, null),
        MOD("mod", FunctionType.NUMERIC, new SyntaxProcessor() {
            final private Pattern pattern = compile("mod", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceFirst("MOD");
            }
        }),
        PI("pi", FunctionType.NUMERIC, null),
        POWER("power", FunctionType.NUMERIC, null),
        RADIANS("radians", FunctionType.NUMERIC, null),
        RAND("rand", FunctionType.NUMERIC, null),
        ROUND("round", FunctionType.NUMERIC, new SyntaxProcessor() {
            final private Pattern pattern = compile("round", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceFirst("ROUND");
            }
        }),
        SIGN("sign", FunctionType.NUMERIC, new SyntaxProcessor() {
            // The arg group is greedy and DOTALL, so it runs to the last closing parenthesis:
            // sign(a-b) gives arg a-b, and a space before that ')' stays inside arg.
            final private Pattern pattern = compile("sign\\s{0,}\\(\\s{0,}(?<arg>.{1,})\\s{0,}\\)", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                // The argument text is pasted three times, so sign(a-b) becomes CASE WHEN a-b IS
                // NULL THEN CAST(NULL AS INT) WHEN a-b>0 THEN 1 WHEN a-b<0 THEN -1 ELSE 0 END.
                return pattern.matcher(srcStr).replaceAll("CASE WHEN ${arg} IS NULL THEN CAST(NULL AS INT) WHEN ${arg}>0 THEN 1 WHEN ${arg}<0 THEN -1 ELSE 0 END");
            }
        }),
        SIN("sin", FunctionType.NUMERIC, null),
        SQRT("sqrt", FunctionType.NUMERIC, null),
        TAN("tan", FunctionType.NUMERIC, null),
        TRUNCATE("truncate", FunctionType.NUMERIC, null),

        // The string functions
        ASCII("ascii", FunctionType.STRING, null),
        CHAR_LENGTH("char_length", FunctionType.STRING, null),
        CHARACTER_LENGTH("CHARACTER_LENGTH", FunctionType.STRING, null),
        CHAR("char", FunctionType.STRING, null),
        CONCAT("concat", FunctionType.STRING, new SyntaxProcessor() {
            final private Pattern pattern = compile("concat", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceFirst("CONCAT");
            }
        }),
        DIFFERENCE("difference", FunctionType.STRING, null),
        INSERT("insert", FunctionType.STRING, null),
        /**
         * Renamed, not just upper-cased: lcase(x) becomes LOWER(x).
         */
        LCASE("lcase", FunctionType.STRING, new SyntaxProcessor() {
            final private Pattern pattern = compile("lcase", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceFirst("LOWER");
            }
        }),
        LEFT("left", FunctionType.STRING, null),
        LENGTH("length", FunctionType.STRING, null),
        LOCATE("locate", FunctionType.STRING, new SyntaxProcessor() {
            // An argument runs to a comma outside quotes and parentheses (nested one level deep).
            final private String arg = "(?:'[^']*'|\\([^()]*\\)|[^,'()])+";
            // The start group is optional and reaches the final ')': locate('a', col, 2) gives
            // search 'a', target col and start ", 2"; spaces before the target are consumed, but
            // trailing spaces stay in search.
            final private Pattern pattern = compile(String.format("locate\\s{0,}\\(\\s{0,}(?<search>%s),\\s{0,}(?<target>%s)(?<start>,.{1,})?\\)", arg, arg), CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                // INSTR takes the target string first: "locate(s, t, n)" becomes "INSTR(t, s, n)".
                return pattern.matcher(srcStr).replaceFirst("INSTR(${target}, ${search}${start})");
            }
        }),
        LTRIM("ltrim", FunctionType.STRING, null),
        OCTET_LENGTH("octet_length", FunctionType.STRING, null),
        POSITION("position", FunctionType.STRING, null),
        REPEAT("repeat", FunctionType.STRING, null),
        REPLACE("replace", FunctionType.STRING, new SyntaxProcessor() {
            final private Pattern pattern = compile("replace", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceFirst("REPLACE");
            }
        }),
        RIGHT("right", FunctionType.STRING, null),
        RTRIM("rtrim", FunctionType.STRING, null),
        SOUNDEX("soundex", FunctionType.STRING, null),
        SPACE("space", FunctionType.STRING, null),
        SUBSTRING("substring", FunctionType.STRING, null),
        /**
         * Nested escapes are rewritten innermost first, so {fn ucase({fn lcase(x)})} arrives here
         * as ucase(LOWER(x)) and leaves as UPPER(LOWER(x)).
         */
        UCASE("ucase", FunctionType.STRING, new SyntaxProcessor() {
            final private Pattern pattern = compile("ucase", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceFirst("UPPER");
            }
        }),

        // The time-date functions
        CURRENT_DATE("current_date", FunctionType.TIMEDATE, new SyntaxProcessor() {
            // Rewrites the name to itself in upper case; having a processor is also what puts it
            // in getTimeDateFunctionsList.
            final private Pattern pattern = compile("current_date", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceFirst("CURRENT_DATE");
            }
        }),
        CURRENT_TIME("current_time", FunctionType.TIMEDATE, null),
        CURRENT_TIMESTAMP("current_timestamp", FunctionType.TIMEDATE, new SyntaxProcessor() {
            final private Pattern pattern = compile("current_timestamp", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceFirst("CURRENT_TIMESTAMP");
            }
        }),
        /**
         * Only the name is replaced, so curdate() becomes CURRENT_DATE() with its parentheses
         * kept.
         */
        CURDATE("curdate", FunctionType.TIMEDATE, new SyntaxProcessor() {
            final private Pattern pattern = compile("curdate", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceFirst("CURRENT_DATE");
            }
        }),
        CURTIME("curtime", FunctionType.TIMEDATE, null),
        DAYNAME("dayname", FunctionType.TIMEDATE, null),
        DAYOFMONTH("dayofmonth", FunctionType.TIMEDATE, new SyntaxProcessor() {
            // dayofmonth(col) becomes EXTRACT(DAY FROM col); because the greedy arg reaches the
            // last ')', one match covers the rest of the text, even though replaceAll is used.
            final private Pattern pattern = compile("dayofmonth\\s{0,}\\(\\s{0,}(?<arg>.{1,})\\s{0,}\\)", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceAll("EXTRACT(DAY FROM ${arg})");
            }
        }),
        DAYOFWEEK("dayofweek", FunctionType.TIMEDATE, new SyntaxProcessor() {
            final private Pattern pattern = compile("dayofweek\\s{0,}\\(\\s{0,}(?<arg>.{1,})\\s{0,}\\)", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                // DECODE maps each EXTRACT(WEEKDAY) value from 1 to 6 to one more and maps 7 to 1,
                // e.g. 3 gives 4 and 7 gives 1; other values have no listed pair.
                return pattern.matcher(srcStr).replaceAll("DECODE(EXTRACT(WEEKDAY FROM ${arg}), 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 1)");
            }
        }),
        /**
         * dayofyear(col) becomes EXTRACT(DAYOFYEAR FROM col).
         */
        DAYOFYEAR("dayofyear", FunctionType.TIMEDATE, new SyntaxProcessor() {
            final private Pattern pattern = compile("dayofyear\\s{0,}\\(\\s{0,}(?<arg>.{1,})\\s{0,}\\)", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceAll("EXTRACT(DAYOFYEAR FROM ${arg})");
            }
        }),
        /**
         * Only the name is upper-cased; extract(year from col) keeps its argument text exactly.
         */
        EXTRACT("extract", FunctionType.TIMEDATE, new SyntaxProcessor() {
            final private Pattern pattern = compile("extract", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceFirst("EXTRACT");
            }
        }),
        /**
         * Same shape as dayofmonth: hour(col) becomes EXTRACT(HOUR FROM col).
         */
        HOUR("hour", FunctionType.TIMEDATE, new SyntaxProcessor() {
            final private Pattern pattern = compile("hour\\s{0,}\\(\\s{0,}(?<arg>.{1,})\\s{0,}\\)", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceAll("EXTRACT(HOUR FROM ${arg})");
            }
        }),
        /**
         * minute(col) becomes EXTRACT(MINUTE FROM col); second, month, quarter, week and year
         * follow the same pattern.
         */
        MINUTE("minute", FunctionType.TIMEDATE, new SyntaxProcessor() {
            final private Pattern pattern = compile("minute\\s{0,}\\(\\s{0,}(?<arg>.{1,})\\s{0,}\\)", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceAll("EXTRACT(MINUTE FROM ${arg})");
            }
        }),
        MONTH("month", FunctionType.TIMEDATE, new SyntaxProcessor() {
            final private Pattern pattern = compile("month\\s{0,}\\(\\s{0,}(?<arg>.{1,})\\s{0,}\\)", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceAll("EXTRACT(MONTH FROM ${arg})");
            }
        }),
        MONTHNAME("monthname", FunctionType.TIMEDATE, null),
        /**
         * now() becomes CURRENT_TIMESTAMP(), because only the name is replaced.
         */
        NOW("now", FunctionType.TIMEDATE, new SyntaxProcessor() {
            final private Pattern pattern = compile("now", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceFirst("CURRENT_TIMESTAMP");
            }
        }),
        /**
         * quarter(col) becomes EXTRACT(QUARTER FROM col).
         */
        QUARTER("quarter", FunctionType.TIMEDATE, new SyntaxProcessor() {
            final private Pattern pattern = compile("quarter\\s{0,}\\(\\s{0,}(?<arg>.{1,})\\s{0,}\\)", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceAll("EXTRACT(QUARTER FROM ${arg})");
            }
        }),
        SECOND("second", FunctionType.TIMEDATE, new SyntaxProcessor() {
            final private Pattern pattern = compile("second\\s{0,}\\(\\s{0,}(?<arg>.{1,})\\s{0,}\\)", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceAll("EXTRACT(SECOND FROM ${arg})");
            }
        }),
        /**
         * Known but without a processor, so {fn timestampadd(...)} fails as unsupported.
         */
        TIMESTAMPADD("timestampadd", FunctionType.TIMEDATE, null),
        TIMESTAMPDIFF("timestampdiff", FunctionType.TIMEDATE, null),
        WEEK("week", FunctionType.TIMEDATE, new SyntaxProcessor() {
            final private Pattern pattern = compile("week\\s{0,}\\(\\s{0,}(?<arg>.{1,})\\s{0,}\\)", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceAll("EXTRACT(WEEK FROM ${arg})");
            }
        }),
        YEAR("year", FunctionType.TIMEDATE, new SyntaxProcessor() {
            final private Pattern pattern = compile("year\\s{0,}\\(\\s{0,}(?<arg>.{1,})\\s{0,}\\)", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceAll("EXTRACT(YEAR FROM ${arg})");
            }
        }),

        // The system functions
        DATABASE("database", FunctionType.SYSTEM, new SyntaxProcessor() {
            // database() becomes CURRENT_DBNAME().
            final private Pattern pattern = compile("database", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceFirst("CURRENT_DBNAME");
            }
        }),
        /**
         * ifnull(a, b) becomes COALESCE(a, b), with the argument order unchanged.
         */
        IFNULL("ifnull", FunctionType.SYSTEM, new SyntaxProcessor() {
            final private Pattern pattern = compile("ifnull", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceFirst("COALESCE");
            }
        }),
        /**
         * user() becomes CURRENT_USER(); replaceFirst changes only the first occurrence of the
         * name.
         */
        USER("user", FunctionType.SYSTEM, new SyntaxProcessor() {
            final private Pattern pattern = compile("user", CASE_INSENSITIVE + MULTILINE + DOTALL + UNICODE_CASE);

            public String process(final SyntaxToken token, final String srcStr, final String lowerStr) {
                return pattern.matcher(srcStr).replaceFirst("CURRENT_USER");
            }
        }),
        /**
         * Fallback for findFunctionProcessor misses; processEscapeFunction reports it as a wrong
         * function syntax.
         */
        NONE("_none_", FunctionType.NONE, null);

        final private String functionName;
        final private SyntaxProcessor processor;
        final private FunctionType functionType;

        /**
         * The name is stored exactly as written, while lookups pass lowercased text.
         */
        private FunctionProcessor(final String functionName,
                                  final FunctionType functionType,
                                  final SyntaxProcessor processor) {
            this.functionName = functionName;
            this.processor = processor;
            this.functionType = functionType;

            // Registers in the function map, whose separator set differs from the syntax map only
            // by '(', the character that follows a name in text such as abs(x).
            functionProcessorMap.put(functionName.toCharArray(), this);
        }

        /**
         * Get functions name
         *
         * @return function name
         */
        public String getFunctionName() {
            return functionName;
        }

        /**
         * Get functions type
         *
         * @return functions type
         */
        public FunctionType getFunctionType() {
            return functionType;
        }

        /**
         * Find function processor
         *
         * @param functionSyntax to search
         * @return function processor found
         */
        public static FunctionProcessor findFunctionProcessor(final char[] functionSyntax) {
            // Given the lowercased function text with fn removed, e.g. ucase(x); a miss returns
            // NONE.
            final FunctionProcessor functionProcessor = functionProcessorMap.get(functionSyntax);

            return functionProcessor != null ? functionProcessor : NONE;
        }
    }

    /**
     * Get string with numeric function names
     *
     * @return string with numeric function names
     */
    public static String getNumericFunctionsList() {
        // Built on the first call and then reused; for NUMERIC this is abs,mod,round,sign, the
        // only numeric entries that have a processor.
        if (numericFunctionsList == null) numericFunctionsList = getFunctionList(FunctionType.NUMERIC);

        return numericFunctionsList;
    }

    /**
     * Get string with string function names
     *
     * @return string with string function names
     */
    public static String getStringFunctionsList() {
        // Yields concat,lcase,locate,replace,ucase.
        if (stringFunctionsList == null) stringFunctionsList = getFunctionList(FunctionType.STRING);

        return stringFunctionsList;
    }

    /**
     * Get string with time-date function names
     *
     * @return string with time-date function names
     */
    public static String getTimeDateFunctionsList() {
        // Plain String order applies, so curdate comes before current_date because 'd' sorts
        // before 'r'.
        if (timeDateFunctionsList == null) timeDateFunctionsList = getFunctionList(FunctionType.TIMEDATE);

        return timeDateFunctionsList;
    }

    /**
     * Get string with system function names
     *
     * @return string with system function names
     */
    public static String getSystemFunctionsList() {
        // Yields database,ifnull,user.
        if (systemFunctionsList == null) systemFunctionsList = getFunctionList(FunctionType.SYSTEM);

        return systemFunctionsList;
    }

    /**
     * Process SQL with escape syntax
     *
     * @param sql                      SQL to check
     * @param isEscapeProcessing escape processing flag
     * @return processed SQL in case of success, otherwise source SQL
     */
    public static String process(final String sql, final boolean isEscapeProcessing) {
        // A null input gives null output; with escape processing off, the text is returned exactly
        // as given.
        if (sql != null) {
            try {
                return isEscapeProcessing ? process(sql) : sql;
            } catch (SQLException e) {
                // A SQLException raised while rewriting is swallowed, so the caller gets the
                // original SQL back rather than an error.
                return sql;
            }
        } else return null;
    }

    /**
     * Process SQL with escape syntax
     *
     * @param sql SQL to check
     * @return processed SQL
     * @throws SQLException in case of exception
     */
    private static String process(final String sql) throws SQLException {
        // The cache key is built from the raw SQL text, before any rewriting.
        final CacheKey cacheKey = new CacheKey(sql);
        // The size setting is read again on every call; at zero or below the cache is neither read
        // nor written, while sqlCache itself was created with capacity max(size, 0).
        String cachedSql = SOQOLDriverParams.getDriverEscapeSyntaxCacheSize() > 0 ? sqlCache.get(cacheKey) : null;

        if (cachedSql == null) {
            try {
                // A fresh instance per statement, because srcArray and outBuf hold the state of
                // one scan only.
                cachedSql = new EscapeProcessor(sql).escapeSql();

                // Only successful rewrites are stored; a failure skips the put.
                if (SOQOLDriverParams.getDriverEscapeSyntaxCacheSize() > 0) sqlCache.put(cacheKey, cachedSql);
            } catch (Exception e) {
                // Scanner and processor failures arrive as plain Exceptions and are passed, with
                // their message, to checkAndThrowException under the escape-syntax error code.
                SOQOLExceptionUtils.checkAndThrowException(SOQOL_ESCAPE_SYNTAX_ERROR, SOQOLExceptionUtils.getDriverErrorMessage(SOQOL_ESCAPE_SYNTAX_ERROR), null, null, e.getMessage());
            }
        }

        return cachedSql;
    }

    /**
     * Get list of function names for specific function type
     *
     * @param functionType to select
     * @return string with keywords separated by comma
     */
    private static String getFunctionList(final FunctionType functionType) {
        final List<String> list = new ArrayList<>();

        // Only entries of the requested type with a non-null processor count, so names that are
        // known but unsupported stay out of the list.
        for (FunctionProcessor fp : FunctionProcessor.values())
            if (fp.processor != null && fp.getFunctionType() == functionType)
                list.add(fp.getFunctionName());

        // The comparator treats null as an empty string; the names here are never null, since each
        // constant is built from a literal.
        list.sort(new Comparator<String>() {
            public int compare(final String string1, final String string2) {
                return (string1 != null ? string1 : "").compareTo(string2 != null ? string2 : "");
            }
        });

        String result = "";

        // Names are trimmed and joined by commas without spaces; the first name gets no comma
        // because result is still empty at that point.
        for (String string : list)
            if (string != null && !string.trim().isEmpty()) result += (!result.isEmpty() ? "," : "") + string.trim();

        return result;
    }

    /**
     * Source SQL
     */
    final private char[] srcArray;

    /**
     * Output buffer
     */
    final private StringBuffer outBuf;

    /**
     * SRC SQL length
     */
    final private int srcLen;

    /**
     * Constructor
     *
     * @param sql SQL to process
     */
    private EscapeProcessor(final String sql) {
        // The statement is held as a char array, so the scanner and copyPart can index it
        // directly.
        srcArray = sql.toCharArray();
        outBuf = new StringBuffer();
        srcLen = srcArray.length;
    }

    /**
     * Main process
     *
     * @return SQL after escape processing
     */
    private String escapeSql() throws Exception {
        // Top-level scan: upLevel true makes a stray '}' an error, and all output goes into
        // outBuf.
        escapeSql(srcArray, 0, srcLen, true, outBuf);

        return outBuf.toString();
    }

    /**
     * Analyze sql
     *
     * @param srcArray source SQL array of characters
     * @param startPos start position to analyze
     * @param srcLen source buffer length
     * @param upLevel top level flag (a closing brace is an error there)
     * @param outBuf   output buffer
     * @return position of pair character
     * @throws Exception in case of syntax error
     */
    private int escapeSql(final char[] srcArray, final int startPos, final int srcLen, boolean upLevel, final StringBuffer outBuf) throws Exception {
        int cnt = startPos;
        // Each recursion level has its own SyntaxToken, so a brace group's contents are tracked
        // apart from the enclosing text.
        final SyntaxToken currentToken = new SyntaxToken();

        while (cnt < srcLen) {
            final char c = srcArray[cnt];

            switch (currentToken.token) {
                case ESCAPESEQUENCE:
                    switch (currentToken.stage) {
                        case PROCESS:
                            // The nested buffer starts with '{', and the nested call appends the
                            // matching '}', so processEscapeToken can strip exactly one character
                            // from each end.
                            final StringBuffer escBuf = new StringBuffer("{");

                            // The nested scan returns the index of the matching '}', or srcLen if
                            // the text ran out; storing it in cnt means the ++cnt below moves past
                            // the brace.
                            currentToken.endPos = cnt = escapeSql(srcArray, cnt + 1, srcLen, false, escBuf);
                            // cnt equal to srcLen means the brace never closed, e.g. select {fn
                            // abs(x) fails with ESCAPESEQUENCE and the index of '{'.
                            if (cnt < srcLen)
                                processEscapeToken(currentToken, escBuf, outBuf);
                            else
                                throw new Exception(String.format("[%s(%d,%d)]", currentToken.token.name(), currentToken.startPos, cnt));
                            break;
                        default:
                            // checkToken only opens a brace token in PROCESS, so any other stage
                            // is reported as an error.
                            throw new Exception(String.format("[%s(%d,%d)]", currentToken.token.name(), currentToken.startPos, cnt));
                    }
                    break;
                case APOSTROPHE:
                    switch (currentToken.stage) {
                        case PROCESS:
                            // Characters inside the literal are not appended one by one; the whole
                            // literal, quotes included, is copied from startPos once the closing
                            // apostrophe arrives.
                            if (c == '\'') {
                                currentToken.stage = Stage.END;
                                currentToken.endPos = cnt;
                                copyPart(currentToken, outBuf);
                            }
                            break;
                        default:
                            throw new Exception(String.format("[%s(%d,%d)]", currentToken.token.name(), currentToken.startPos, cnt));
                    }
                    break;
                case QUOTES:
                    switch (currentToken.stage) {
                        case PROCESS:
                            if (c == '"') {
                                currentToken.stage = Stage.END;
                                currentToken.endPos = cnt;
                                copyPart(currentToken, outBuf);
                            }
                            break;
                        default:
                            throw new Exception(String.format("[%s(%d,%d)]", currentToken.token.name(), currentToken.startPos, cnt));
                    }
                    break;
                case MULTILINECOMMENT:
                    switch (currentToken.stage) {
                        case SUSPECT:
                            // The current character is examined again in the next stage
                            if (c == '*')
                                currentToken.stage = Stage.PROCESS;
                            else {
                                // Not a comment: only the '/' is copied, then continue reads the
                                // same character again as plain SQL, so a/b stays a/b and a/{fn
                                // abs(x)} still reaches the escape.
                                currentToken.endPos = currentToken.startPos;
                                copyPart(currentToken, outBuf);
                            }

                            continue;
                        case PROCESS:
                            // The lookahead consumes the '/' as well, so endPos covers the closing
                            // star-slash and the ++cnt below moves past it.
                            if (c == '*' && cnt + 1 < srcLen && srcArray[cnt + 1] == '/') {
                                ++cnt;
                                currentToken.stage = Stage.END;
                                currentToken.endPos = cnt;
                                copyPart(currentToken, outBuf);
                            }
                            break;
                        default:
                            throw new Exception(String.format("[%s(%d,%d)]", currentToken.token.name(), currentToken.startPos, cnt));
                    }
                    break;
                case ONELINECOMMENT:
                    switch (currentToken.stage) {
                        case SUSPECT:
                            // The current character is examined again in the next stage
                            if (c == '-')
                                currentToken.stage = Stage.PROCESS;
                            else {
                                // A lone '-', as in a-1, is copied on its own, and the next
                                // character is read again as plain SQL.
                                currentToken.endPos = currentToken.startPos;
                                copyPart(currentToken, outBuf);
                            }

                            continue;
                        case PROCESS:
                            // Only '\n' ends the comment; a '\r' on its own does not.
                            if (c == '\n') {
                                currentToken.stage = Stage.END;
                                currentToken.endPos = cnt;
                                copyPart(currentToken, outBuf);
                            }
                            break;
                        default:
                            throw new Exception(String.format("[%s(%d,%d)]", currentToken.token.name(), currentToken.startPos, cnt));
                    }
                    break;
                default:
                    // checkToken sets the token from c and resets it to NONE for ordinary
                    // characters.
                    checkToken(cnt, c, currentToken);
                    // For '{' the loop continues without advancing, so the same character is
                    // handled in the ESCAPESEQUENCE branch; the other openers advance past their
                    // first character and are copied later by copyPart.
                    if (currentToken.token == Token.NONE) {
                        outBuf.append(srcArray[cnt]);
                        // The '}' is appended before returning, which gives the nested buffer its
                        // closing brace; at the top level it is an unmatched brace.
                        if (c == '}') {
                            if (upLevel)
                                throw new Exception(String.format("[%s(%d,%d)]", currentToken.token.name(), currentToken.startPos, cnt));
                            else
                                return cnt;
                        }
                    } else if (currentToken.token == Token.ESCAPESEQUENCE)
                        continue;
            }

            // Each branch that breaks advances by one; the branches that continue read the current
            // character again.
            ++cnt;
        }
        // A line comment may run to the end of input, so it is copied up to the last character,
        // and a trailing lone '-' still in SUSPECT is copied the same way; any other unfinished
        // token, such as an unclosed quote, is an error.
        if (currentToken.token != Token.NONE)
            if (currentToken.token == Token.ONELINECOMMENT) {
                currentToken.endPos = cnt - 1;
                copyPart(currentToken, outBuf);
            } else
                throw new Exception(String.format("[%s(%d,%d)]", currentToken.token.name(), currentToken.startPos, cnt));

        // At a nested level, reaching here means the text ended without '}', and the caller sees
        // cnt equal to srcLen.
        return cnt;
    }

    /**
     * Detect token start
     *
     * @param cnt counter
     * @param c   checked character
     * @param token token to update
     */
    private void checkToken(final int cnt, final char c, final SyntaxToken token) {
        // Only '{', '/', '-', the apostrophe and the double quote open tokens; '/' and '-' open in
        // SUSPECT because a second character must confirm a comment.
        switch (c) {
            case '{':
                token.token = Token.ESCAPESEQUENCE;
                token.stage = Stage.PROCESS;
                token.startPos = cnt;
                break;
            case '/':
                token.token = Token.MULTILINECOMMENT;
                token.stage = Stage.SUSPECT;
                token.startPos = cnt;
                break;
            case '-':
                token.token = Token.ONELINECOMMENT;
                token.stage = Stage.SUSPECT;
                token.startPos = cnt;
                break;
            case '\'':
                token.token = Token.APOSTROPHE;
                token.stage = Stage.PROCESS;
                token.startPos = cnt;
                break;
            case '"':
                token.token = Token.QUOTES;
                token.stage = Stage.PROCESS;
                token.startPos = cnt;
                break;
            default:
                token.token = Token.NONE;
                break;
        }
    }

    /**
     * Process SQL escape syntax
     *
     * @param token    pair token position
     * @param srcBuf  input buffer
     * @param outBuf output buffer
     * @throws Exception in case of syntax error
     */
    private void processEscapeToken(final SyntaxToken token, final StringBuffer srcBuf, final StringBuffer outBuf) throws Exception {
        // Drops the enclosing braces and trims, so { fn abs(x) } gives fn abs(x).
        final String escStr = srcBuf.substring(1, srcBuf.length() - 1).trim();
        // Locale.ROOT keeps the lowercasing independent of the default locale, so lookups behave
        // the same on every system.
        final String lowerStr = escStr.toLowerCase(Locale.ROOT);
        final EscapeSyntax syntax = EscapeSyntax.findEscapeSyntax(lowerStr.toCharArray());

        switch (syntax) {
            case NONE:
                // The error message quotes the raw brace text and the token's start and end
                // positions.
                throw new Exception(String.format("Wrong escape syntax: %s [%s(%d,%d)]", srcBuf, token.token.name(), token.startPos, token.endPos));
            default:
                if (syntax.processor != null) {
                    try {
                        // The processor gets the original-case text to build its output and the
                        // lowercased text for its own lookups.
                        outBuf.append(syntax.processor.process(token, escStr, lowerStr));
                    } catch (Exception e) {
                        // Any processor failure, such as a StringIndexOutOfBoundsException from a
                        // short body, is rethrown with the brace text and positions; the original
                        // exception is not attached.
                        throw new Exception(String.format("Syntax error: %s [%s(%d,%d)]", srcBuf, token.token.name(), token.startPos, token.endPos));
                    }

                    // The token is reset so the scan resumes in plain SQL after the '}'.
                    token.token = Token.NONE;
                    token.stage = Stage.NONE;
                } else
                    throw new Exception(String.format("Unsupported escape syntax: %s [%s(%d,%d)]", srcBuf, token.token.name(), token.startPos, token.endPos));
        }
    }

    /**
     * Process SQL escape function syntax
     *
     * @param token   pair token position
     * @param srcStr input buffer
     * @param lowerStr input buffer in lower case
     * @return processed function
     * @throws Exception in case of unknown or unsupported function
     */
    public static String processEscapeFunction(final SyntaxToken token, final String srcStr, final String lowerStr) throws Exception {
        // lowerStr here is the function text with fn removed, e.g. abs(x).
        final FunctionProcessor processor = FunctionProcessor.findFunctionProcessor(lowerStr.toCharArray());

        switch (processor) {
            case NONE:
                throw new Exception(String.format("Wrong escape function syntax: {fn %s} [%s(%d,%d)]", srcStr, token.token.name(), token.startPos, token.endPos));
            default:
                if (processor.processor != null) {
                    // The regex rewrites the original-case srcStr, so argument text keeps its
                    // case.
                    return processor.processor.process(token, srcStr, lowerStr);
                } else
                    throw new Exception(String.format("Unsupported escape function syntax: {fn %s} [%s(%d,%d)]", srcStr, token.token.name(), token.startPos, token.endPos));
        }
    }

    /**
     * Copy token part to output
     *
     * @param token   pair token position
     * @param outBuf output buffer
     */
    private void copyPart(final SyntaxToken token, final StringBuffer outBuf) {
        // Both ends are included; with endPos equal to startPos, exactly one character is copied.
        for (int i = token.startPos; i <= token.endPos; ++i) outBuf.append(srcArray[i]);

        // This reset is what returns the scanner to plain SQL after each literal or comment.
        token.token = Token.NONE;
        token.stage = Stage.NONE;
    }

    /**
     * Token info class
     */
    private static class SyntaxToken {
        private Token token;
        /**
         * Index in srcArray of the token's first character.
         */
        private int startPos;
        /**
         * Index of its last character, inclusive; it stays -1 until a closer is found.
         */
        private int endPos;
        private Stage stage;

        private SyntaxToken() {
            token = Token.NONE;
            stage = Stage.NONE;
            startPos = 0;
            endPos = -1;
        }
    }

    /**
     * Escape syntax processor
     */
    private interface SyntaxProcessor {
        /**
         * Implementations receive the escape or function text without braces, in its original case
         * and in lowercase, and return the replacement SQL; an exception signals a syntax error.
         */
        public String process(final SyntaxToken token, final String srcStr, final String lowerStr) throws Exception;
    }
}

/*
 * Stand-in for the SoQoL native client library (libsoqol-jdbc-jni-<version>.so).
 *
 * It implements the native methods of ru.melrotec.soqol.jdbc.utils.JDBCLibHolder, calls back into
 * Java only through ru.melrotec.soqol.jdbc.utils.wrapper.JniJavaMethodsWrapper, and hands the real
 * work on to a PostgreSQL server through libpq. The server's dialect that the driver sends
 * (autocommit, isolation level, kill session, '?' placeholders) is translated here, and values are
 * converted between PostgreSQL's text form and the driver's raw C types (little-endian numbers,
 * 16-byte date/time structs). See ../../../shared/native-contract.md.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <libpq-fe.h>
#include <locale.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>

#ifndef SOQOL_VERSION
#define SOQOL_VERSION "1.0"
#endif

#define LOB_BUFFER_SIZE 4096
#define TYPES_VERSION 14031

#define ERR_GENERIC (-1)
#define ERR_SERVER_GONE (-23038)
#define ERR_CHUNK (-20022)

/* VSQL (server) type indexes */
enum { VSQL_INT = 1, VSQL_SMALLINT = 2, VSQL_BIGINT = 3, VSQL_CHAR = 4, VSQL_VARCHAR = 5, VSQL_FLOAT = 7,
       VSQL_DOUBLE = 8, VSQL_BOOLEAN = 10, VSQL_DATE = 12, VSQL_TIME = 13, VSQL_LONGVARBINARY = 17,
       VSQL_TIMESTAMP = 24, VSQL_BLOB = 25, VSQL_CLOB = 26, VSQL_ROWID = 27, VSQL_NUMERIC = 30 };
/* VC (C) type indexes */
enum { VC_INT = 1, VC_INT64 = 2, VC_CHAR = 3, VC_DOUBLE = 6, VC_FLOAT = 7, VC_BINARY = 9, VC_DATE = 10,
       VC_TIME = 11, VC_TIMESTAMP = 12, VC_NUMERIC = 13 };
/* PostgreSQL type oids */
enum { OID_BOOL = 16, OID_BYTEA = 17, OID_NAME = 19, OID_INT8 = 20, OID_INT2 = 21, OID_INT4 = 23, OID_TEXT = 25,
       OID_TID = 27, OID_FLOAT4 = 700, OID_FLOAT8 = 701, OID_BPCHAR = 1042, OID_VARCHAR = 1043, OID_DATE = 1082,
       OID_TIME = 1083, OID_TIMESTAMP = 1114, OID_TIMESTAMPTZ = 1184, OID_NUMERIC = 1700 };

enum { TAG_CURSOR = 0x43555253, TAG_PARAMS = 0x50415241 };

typedef struct {
    PGconn *pg;
    int autocommit;
    int counter;
} Conn;

typedef struct {
    Conn *conn;
    PGresult *res;
    int row;
    char name[32];
    int prepared;
    int nparams;
    Oid *paramTypes;
    int *paramModes;
    int *outCol;        /* parameter index -> column of the call's result row, -1 if none */
    int *chunkPos;      /* per parameter: where the next chunk of an OUT value starts */
} Stmt;

typedef struct {
    int tag;
    int ncols;
    int *chunkPos;      /* per column: where the next chunk starts */
    int *chunkRow;      /* per column: the row that chunkPos belongs to */
} Cursor;

typedef struct {
    int tag;
    int n;
    char **values;
    int *lengths;
    int *formats;
} Params;

static jclass wrapperClass;
static jmethodID midGetHandle, midSetHandle, midAddError, midGetParamVSqlTypeIdx, midGetParamVCTypeIdx,
    midGetRawData, midGetLobBlockSize, midSetParameterCount, midPutParamMetaData, midGetParam,
    midGetSOQOLMetaData, midPutColumnMetaData, midGetColumnData, midSetOutSoqolCTypeIdx, midSetRawData;
static locale_t cLocale;

/* ------------------------------------------------------------------ helpers: handles, errors */

static jbyteArray makeHandle(JNIEnv *env, void *ptr) {
    jbyteArray arr = (*env)->NewByteArray(env, sizeof(ptr));
    (*env)->SetByteArrayRegion(env, arr, 0, sizeof(ptr), (const jbyte *) &ptr);
    return arr;
}

static void *fromHandle(JNIEnv *env, jbyteArray arr) {
    void *ptr = NULL;
    if (arr != NULL && (*env)->GetArrayLength(env, arr) == (jsize) sizeof(ptr))
        (*env)->GetByteArrayRegion(env, arr, 0, sizeof(ptr), (jbyte *) &ptr);
    return ptr;
}

/* A Java exception raised in a callback stays pending: the native call then returns at once. */
#define RETURN_IF_THROWN(env) if ((*env)->ExceptionCheck(env)) return ERR_GENERIC

static int setHandle(JNIEnv *env, jobject holder, void *ptr) {
    jbyteArray h = ptr ? makeHandle(env, ptr) : NULL;
    (*env)->CallStaticVoidMethod(env, wrapperClass, midSetHandle, holder, h);
    RETURN_IF_THROWN(env);
    return 0;
}

/* The Java charset name of the connection's client encoding, for decoding its texts. */
static const char *javaCharset(const char *pgName) {
    static char buf[32];
    if (pgName == NULL || !strcasecmp(pgName, "UTF8")) return "UTF-8";
    if (!strcasecmp(pgName, "SQL_ASCII")) return "US-ASCII";
    if (!strcasecmp(pgName, "KOI8R")) return "KOI8-R";
    if (!strcasecmp(pgName, "LATIN1")) return "ISO-8859-1";
    if (!strncasecmp(pgName, "WIN", 3) && isdigit((unsigned char) pgName[3])) {
        snprintf(buf, sizeof(buf), "windows-%s", pgName + 3);
        return buf;
    }
    return pgName;
}

static jstring newString(JNIEnv *env, PGconn *pg, const char *text) {
    jsize len = (jsize) strlen(text);
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) text);
    jclass strClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, strClass, "<init>", "([BLjava/lang/String;)V");
    jstring cs = (*env)->NewStringUTF(env, javaCharset(pg ? PQparameterStatus(pg, "client_encoding") : NULL));
    jstring s = (jstring) (*env)->NewObject(env, strClass, ctor, bytes, cs);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        s = (*env)->NewStringUTF(env, "<undecodable text>");
    }
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, cs);
    (*env)->DeleteLocalRef(env, strClass);
    return s;
}

static int addError(JNIEnv *env, jobject err, PGconn *pg, int code, const char *text) {
    size_t len = strlen(text);
    char *msg = strdup(text);
    while (len > 0 && (msg[len - 1] == '\n' || msg[len - 1] == ' ')) msg[--len] = 0;
    if (err != NULL)
        (*env)->CallStaticVoidMethod(env, wrapperClass, midAddError, err, (jint) code, (jlong) 0,
                                     newString(env, pg, msg));
    (*env)->ExceptionCheck(env);
    free(msg);
    return code;
}

/* Reports a failed libpq call: -23038 when the connection to the server is lost. */
static int addPgError(JNIEnv *env, jobject err, PGconn *pg, const char *text) {
    int code = (pg == NULL || PQstatus(pg) == CONNECTION_BAD) ? ERR_SERVER_GONE : ERR_GENERIC;
    return addError(env, err, pg, code, text && *text ? text : (pg ? PQerrorMessage(pg) : "no connection"));
}

/* Checks a result; on failure reports its error, clears it and returns the error code. */
static int checkResult(JNIEnv *env, jobject err, PGconn *pg, PGresult *res) {
    ExecStatusType st = res ? PQresultStatus(res) : PGRES_FATAL_ERROR;
    if (st == PGRES_COMMAND_OK || st == PGRES_TUPLES_OK || st == PGRES_EMPTY_QUERY) return 0;
    int code = addPgError(env, err, pg, res ? PQresultErrorMessage(res) : NULL);
    PQclear(res);
    return code;
}

static void setResult(Stmt *st, PGresult *res) {
    if (st->res) PQclear(st->res);
    st->res = res;
    st->row = -1;
}

/* With autocommit off a transaction is opened before a statement whenever none is open. */
static int beginIfNeeded(JNIEnv *env, jobject err, Conn *c) {
    if (c->autocommit || PQtransactionStatus(c->pg) != PQTRANS_IDLE) return 0;
    PGresult *res = PQexec(c->pg, "BEGIN");
    int code = checkResult(env, err, c->pg, res);
    if (code == 0) PQclear(res);
    return code;
}

/* ------------------------------------------------------------------ helpers: types and values */

static void typeInfo(Oid type, int typmod, int *vsql, int *vc, int *len, int *scale) {
    *len = 0;
    *scale = 0;
    switch (type) {
    case OID_INT2: *vsql = VSQL_SMALLINT; *vc = VC_INT; *len = 5; break;
    case OID_INT4: *vsql = VSQL_INT; *vc = VC_INT; *len = 10; break;
    case OID_INT8: *vsql = VSQL_BIGINT; *vc = VC_INT64; *len = 19; break;
    case OID_FLOAT4: *vsql = VSQL_FLOAT; *vc = VC_FLOAT; *len = 8; break;
    case OID_FLOAT8: *vsql = VSQL_DOUBLE; *vc = VC_DOUBLE; *len = 17; break;
    case OID_NUMERIC:
        *vsql = VSQL_NUMERIC; *vc = VC_NUMERIC;
        if (typmod >= 4) { *len = ((typmod - 4) >> 16) & 0xffff; *scale = (typmod - 4) & 0xffff; }
        break;
    case OID_BOOL: *vsql = VSQL_BOOLEAN; *vc = VC_INT; *len = 1; break;
    case OID_BPCHAR: *vsql = VSQL_CHAR; *vc = VC_CHAR; *len = typmod >= 4 ? typmod - 4 : 0; break;
    case OID_VARCHAR: *vsql = VSQL_VARCHAR; *vc = VC_CHAR; *len = typmod >= 4 ? typmod - 4 : 0; break;
    case OID_TEXT: *vsql = VSQL_CLOB; *vc = VC_CHAR; break;
    case OID_BYTEA: *vsql = VSQL_BLOB; *vc = VC_BINARY; break;
    case OID_DATE: *vsql = VSQL_DATE; *vc = VC_DATE; *len = 10; break;
    case OID_TIME: *vsql = VSQL_TIME; *vc = VC_TIME; *len = 15; break;
    case OID_TIMESTAMP:
    case OID_TIMESTAMPTZ: *vsql = VSQL_TIMESTAMP; *vc = VC_TIMESTAMP; *len = 26; break;
    case OID_TID: *vsql = VSQL_ROWID; *vc = VC_BINARY; break;
    default: *vsql = VSQL_VARCHAR; *vc = VC_CHAR; break;
    }
}

static int isLob(int vsql) {
    return vsql == VSQL_CLOB || vsql == VSQL_BLOB || vsql == VSQL_LONGVARBINARY;
}

static void putLE(unsigned char *p, uint64_t v, int n) {
    for (int i = 0; i < n; i++) p[i] = (unsigned char) (v >> (8 * i));
}

static uint64_t getLE(const unsigned char *p, int n) {
    uint64_t v = 0;
    for (int i = 0; i < n; i++) v |= ((uint64_t) p[i]) << (8 * i);
    return v;
}

/* Parses PostgreSQL's ISO output of a date, time or timestamp into the 16-byte struct. */
static int parseDateTime(const char *s, unsigned char *out) {
    int y = 1, mo = 1, d = 1, h = 0, mi = 0, sec = 0, n = 0;
    uint64_t fract = 0;
    memset(out, 0, 16);
    while (isspace((unsigned char) *s)) s++;
    if (sscanf(s, "%d-%d-%d%n", &y, &mo, &d, &n) == 3 && s[n - 1] != ':') {
        s += n;
        while (*s == ' ' || *s == 'T') s++;
    } else {
        y = 1; mo = 1; d = 1;
    }
    if (sscanf(s, "%d:%d:%d%n", &h, &mi, &sec, &n) == 3) {
        s += n;
        if (*s == '.') {
            uint64_t unit = 100000000000000000ULL;
            for (s++; isdigit((unsigned char) *s); s++, unit /= 10) fract += (uint64_t) (*s - '0') * unit;
        }
    } else if (y == 1 && mo == 1 && d == 1) {
        return -1;
    }
    if (strstr(s, "BC")) y = -y;
    putLE(out, (uint16_t) (int16_t) y, 2);
    out[2] = (unsigned char) mo; out[3] = (unsigned char) d;
    out[4] = (unsigned char) h; out[5] = (unsigned char) mi; out[6] = (unsigned char) sec;
    putLE(out + 8, fract, 8);
    return 0;
}

/* Formats the 16-byte struct as text PostgreSQL reads for date, time and timestamp values. */
static void formatDateTime(const unsigned char *p, int vc, char *out, size_t size) {
    int y = (int16_t) getLE(p, 2);
    unsigned long micros = (unsigned long) (getLE(p + 8, 8) / 1000000000000ULL);
    if (vc == VC_TIME)
        snprintf(out, size, "%02d:%02d:%02d.%06lu", p[4], p[5], p[6], micros);
    else
        snprintf(out, size, "%04d-%02d-%02d %02d:%02d:%02d.%06lu%s", y < 0 ? -y : y, p[2], p[3], p[4], p[5],
                 p[6], micros, y < 0 ? " BC" : "");
}

static int parseNumber(const char *s, Oid type, int64_t *iv, double *dv) {
    char *end;
    if (type == OID_BOOL) {
        *iv = (*s == 't' || *s == 'T' || *s == '1');
        *dv = (double) *iv;
        return 0;
    }
    *dv = strtod_l(s, &end, cLocale);
    if (end == s) return -1;
    while (isspace((unsigned char) *end)) end++;
    if (*end) return -1;
    *iv = strtoll(s, &end, 10);
    if (*end) *iv = (int64_t) *dv;
    return 0;
}

static void formatDouble(double v, int digits, char *out, size_t size) {
    locale_t old = uselocale(cLocale);
    snprintf(out, size, "%.*g", digits, v);
    if (strtod_l(out, NULL, cLocale) != v) snprintf(out, size, "%.*g", digits + 2, v);
    uselocale(old);
}

/*
 * Converts a value that the server sent in text form to the asked C type. The result is a new
 * buffer in *out; a conversion error is reported through err.
 */
static int convertValue(JNIEnv *env, jobject err, PGconn *pg, const char *text, Oid type, int vc,
                        unsigned char **out, size_t *outLen) {
    int64_t iv;
    double dv;
    char msg[256];
    switch (vc) {
    case VC_INT:
    case VC_INT64:
    case VC_DOUBLE:
    case VC_FLOAT:
        if (parseNumber(text, type, &iv, &dv) < 0) break;
        *outLen = (vc == VC_INT || vc == VC_FLOAT) ? 4 : 8;
        *out = malloc(*outLen);
        if (vc == VC_INT) putLE(*out, (uint32_t) (int32_t) iv, 4);
        else if (vc == VC_INT64) putLE(*out, (uint64_t) iv, 8);
        else if (vc == VC_DOUBLE) { uint64_t b; memcpy(&b, &dv, 8); putLE(*out, b, 8); }
        else { float f = (float) dv; uint32_t b; memcpy(&b, &f, 4); putLE(*out, b, 4); }
        return 0;
    case VC_DATE:
    case VC_TIME:
    case VC_TIMESTAMP:
        *out = malloc(16);
        *outLen = 16;
        if (parseDateTime(text, *out) == 0) return 0;
        free(*out);
        *out = NULL;
        break;
    case VC_BINARY:
        if (type == OID_BYTEA) {
            size_t n;
            unsigned char *b = PQunescapeBytea((const unsigned char *) text, &n);
            *out = malloc(n ? n : 1);
            memcpy(*out, b, n);
            *outLen = n;
            PQfreemem(b);
            return 0;
        }
        /* fall through: other values go over as their text */
    case VC_CHAR:
    case VC_NUMERIC:
        if (type == OID_BOOL) text = (*text == 't') ? "true" : "false";
        *outLen = strlen(text);
        *out = malloc(*outLen + 1);
        memcpy(*out, text, *outLen + 1);
        return 0;
    }
    snprintf(msg, sizeof(msg), "cannot convert value \"%.100s\" of type %u to C type %d", text, type, vc);
    return addError(env, err, pg, ERR_GENERIC, msg);
}

/*
 * Hands one value over to a column or parameter object: NULL as null, LOBs in chunks of at most
 * LOB_BUFFER_SIZE bytes with -20022 while more follow, anything else whole.
 */
static int deliverValue(JNIEnv *env, jobject err, PGconn *pg, jobject target, PGresult *res, int row, int col,
                        int vc, int *chunkPos) {
    if (res == NULL || row < 0 || row >= PQntuples(res) || col < 0 || col >= PQnfields(res))
        return addError(env, err, pg, ERR_GENERIC, "no current row");
    if (PQgetisnull(res, row, col)) {
        (*env)->CallStaticVoidMethod(env, wrapperClass, midSetRawData, target, NULL);
        *chunkPos = 0;
        RETURN_IF_THROWN(env);
        return 0;
    }
    int vsql, ownVc, len, scale;
    Oid type = PQftype(res, col);
    typeInfo(type, PQfmod(res, col), &vsql, &ownVc, &len, &scale);
    unsigned char *data = NULL;
    size_t n = 0;
    int code = convertValue(env, err, pg, PQgetvalue(res, row, col), type, vc, &data, &n);
    if (code < 0) return code;
    size_t from = 0, chunk = n;
    code = 0;
    if (isLob(vsql) && (vc == VC_CHAR || vc == VC_BINARY)) {
        from = (size_t) *chunkPos <= n ? (size_t) *chunkPos : 0;
        chunk = n - from > LOB_BUFFER_SIZE ? LOB_BUFFER_SIZE : n - from;
        *chunkPos = (int) (from + chunk);
        if (from + chunk < n) code = ERR_CHUNK;
        else *chunkPos = 0;
    }
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) chunk);
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize) chunk, (const jbyte *) data + from);
    (*env)->CallStaticVoidMethod(env, wrapperClass, midSetRawData, target, arr);
    free(data);
    RETURN_IF_THROWN(env);
    return code;
}

/* Rewrites '?' placeholders as $1, $2, ... outside quotes and comments. */
static char *translatePlaceholders(const char *sql) {
    size_t len = strlen(sql);
    char *out = malloc(len * 4 + 1), *o = out;
    int n = 0;
    for (const char *p = sql; *p;) {
        if (*p == '\'' || *p == '"') {
            char q = *p;
            *o++ = *p++;
            while (*p && *p != q) *o++ = *p++;
            if (*p) *o++ = *p++;
        } else if (p[0] == '-' && p[1] == '-') {
            while (*p && *p != '\n') *o++ = *p++;
        } else if (p[0] == '/' && p[1] == '*') {
            const char *e = strstr(p + 2, "*/");
            size_t l = e ? (size_t) (e + 2 - p) : strlen(p);
            memcpy(o, p, l); o += l; p += l;
        } else if (*p == '?') {
            o += sprintf(o, "$%d", ++n);
            p++;
        } else {
            *o++ = *p++;
        }
    }
    *o = 0;
    return out;
}

/* Matches the words of pattern (separated by single spaces) at the start of s, ignoring case
   and extra white space; returns the rest of s or NULL. */
static const char *matchWords(const char *s, const char *pattern) {
    while (isspace((unsigned char) *s)) s++;
    while (*pattern) {
        if (*pattern == ' ') {
            if (!isspace((unsigned char) *s) && *s != '=' && *s != '\'') return NULL;
            while (isspace((unsigned char) *s)) s++;
            pattern++;
        } else if (tolower((unsigned char) *s) == tolower((unsigned char) *pattern)) {
            s++; pattern++;
        } else {
            return NULL;
        }
    }
    return s;
}

static Conn *connOf(JNIEnv *env, jbyteArray h) { return (Conn *) fromHandle(env, h); }
static Stmt *stmtOf(JNIEnv *env, jbyteArray h) { return (Stmt *) fromHandle(env, h); }

/* ------------------------------------------------------------------ library */

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_init(JNIEnv *env, jobject self, jobject wrapper) {
    jclass cls = (*env)->GetObjectClass(env, wrapper);
    wrapperClass = (jclass) (*env)->NewGlobalRef(env, cls);
    cLocale = newlocale(LC_ALL_MASK, "C", (locale_t) 0);
#define API "Lru/melrotec/soqol/jdbc/api/"
#define FIND(var, name, sig) if (!(var = (*env)->GetStaticMethodID(env, wrapperClass, name, sig))) return -1
    FIND(midGetHandle, "getHandle", "(" API "SOQOLHandleHolder;)[B");
    FIND(midSetHandle, "setHandle", "(" API "SOQOLHandleHolder;[B)V");
    FIND(midAddError, "addError", "(" API "SOQOLErrorHolder;IJLjava/lang/String;)V");
    FIND(midGetParamVSqlTypeIdx, "getParamVSqlTypeIdx", "(" API "SOQOLBindParam;)I");
    FIND(midGetParamVCTypeIdx, "getParamVCTypeIdx", "(" API "SOQOLBindParam;)I");
    FIND(midGetRawData, "getRawData", "(" API "SOQOLBindParam;)[B");
    FIND(midGetLobBlockSize, "getLobBlockSize", "(" API "SOQOLBindParam;)I");
    FIND(midSetParameterCount, "setParameterCount", "(" API "SOQOLBindParams;I)V");
    FIND(midPutParamMetaData, "putParamMetaData", "(" API "SOQOLBindParams;IIIII)V");
    FIND(midGetParam, "getParam", "(" API "SOQOLBindParams;I)" API "SOQOLBindParam;");
    FIND(midGetSOQOLMetaData, "getSOQOLMetaData", "(" API "SOQOLResultSet;)" API "SOQOLResultSetMetaData;");
    FIND(midPutColumnMetaData, "putColumnMetaData", "(" API "SOQOLResultSetMetaData;IIIILjava/lang/String;)V");
    FIND(midGetColumnData, "getColumnData", "(" API "SOQOLResultSet;I)" API "SOQOLColumnData;");
    FIND(midSetOutSoqolCTypeIdx, "setOutSoqolCTypeIdx", "(" API "SOQOLParamOrColumnData;I)V");
    FIND(midSetRawData, "setRawData", "(" API "SOQOLParamOrColumnData;[B)V");
    return 0;
}

JNIEXPORT jstring JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_getDllVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, SOQOL_VERSION);
}

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_getDllTypesVersion(JNIEnv *env, jobject self) {
    return TYPES_VERSION;
}

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_getLOBBufferSize(JNIEnv *env, jobject self) {
    return LOB_BUFFER_SIZE;
}

/* ------------------------------------------------------------------ connections */

static char *urlDecode(const char *s, size_t len) {
    char *out = malloc(len + 1), *o = out;
    for (size_t i = 0; i < len; i++) {
        if (s[i] == '+') *o++ = ' ';
        else if (s[i] == '%' && i + 2 < len && isxdigit((unsigned char) s[i + 1]) && isxdigit((unsigned char) s[i + 2])) {
            char hex[3] = { s[i + 1], s[i + 2], 0 };
            *o++ = (char) strtol(hex, NULL, 16);
            i += 2;
        } else *o++ = s[i];
    }
    *o = 0;
    return out;
}

/* The server's notices (such as "table does not exist, skipping") are not errors. */
static void ignoreNotice(void *arg, const char *message) {
}

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_openConnection(JNIEnv *env, jobject self,
        jbyteArray connStr, jobject holder, jobject err) {
    jsize len = (*env)->GetArrayLength(env, connStr);
    char *s = calloc(len + 1, 1);
    (*env)->GetByteArrayRegion(env, connStr, 0, len, (jbyte *) s);
    /* [protocol://][user[:password]@][host][:port][/database][?name=value&...] */
    char *p = strstr(s, "://") ? strstr(s, "://") + 3 : s;
    char *query = strchr(p, '?');
    if (query) *query++ = 0;
    char *user = NULL, *password = NULL, *host = NULL, *port = NULL, *db = NULL, *charset = NULL;
    char *at = strrchr(p, '@');
    if (at) {
        *at = 0;
        char *colon = strchr(p, ':');
        if (colon) password = urlDecode(colon + 1, strlen(colon + 1));
        user = urlDecode(p, colon ? (size_t) (colon - p) : strlen(p));
        p = at + 1;
    }
    char *slash = strchr(p, '/');
    if (slash) { db = urlDecode(slash + 1, strlen(slash + 1)); *slash = 0; }
    char *colon = strchr(p, ':');
    if (colon) { port = urlDecode(colon + 1, strlen(colon + 1)); *colon = 0; }
    if (*p) host = urlDecode(p, strlen(p));
    for (char *item = query ? strtok(query, "&") : NULL; item; item = strtok(NULL, "&")) {
        char *eq = strchr(item, '=');
        if (eq && !strncmp(item, "charset", (size_t) (eq - item)) && eq - item == 7)
            charset = urlDecode(eq + 1, strlen(eq + 1));
    }
    const char *keys[7], *values[7];
    int n = 0;
#define KV(k, v) if (v) { keys[n] = k; values[n] = v; n++; }
    KV("host", host) KV("port", port) KV("dbname", db) KV("user", user) KV("password", password)
    KV("client_encoding", charset)
    keys[n] = NULL; values[n] = NULL;
    PGconn *pg = PQconnectdbParams(keys, values, 0);
    free(s); free(user); free(password); free(host); free(port); free(db); free(charset);
    if (PQstatus(pg) != CONNECTION_OK) {
        int code = addError(env, err, NULL, ERR_GENERIC, PQerrorMessage(pg));
        PQfinish(pg);
        return code;
    }
    PQsetNoticeProcessor(pg, ignoreNotice, NULL);
    Conn *c = calloc(1, sizeof(Conn));
    c->pg = pg;
    c->autocommit = 1;
    return setHandle(env, holder, c);
}

JNIEXPORT jlong JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_getSessionId(JNIEnv *env, jobject self, jbyteArray h) {
    Conn *c = connOf(env, h);
    return c && c->pg ? PQbackendPID(c->pg) : -1;
}

JNIEXPORT jstring JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_getSrvCharset(JNIEnv *env, jobject self, jbyteArray h) {
    Conn *c = connOf(env, h);
    const char *enc = c && c->pg ? PQparameterStatus(c->pg, "server_encoding") : NULL;
    return enc ? (*env)->NewStringUTF(env, javaCharset(enc)) : NULL;
}

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_setConnCharset(JNIEnv *env, jobject self,
        jbyteArray h, jstring name) {
    Conn *c = connOf(env, h);
    if (!c || !c->pg || !name) return ERR_GENERIC;
    const char *cs = (*env)->GetStringUTFChars(env, name, NULL);
    int rc = PQsetClientEncoding(c->pg, cs) == 0 ? 0 : ERR_GENERIC;
    (*env)->ReleaseStringUTFChars(env, name, cs);
    return rc;
}

static jint endTransaction(JNIEnv *env, jbyteArray h, jobject err, const char *command) {
    Conn *c = connOf(env, h);
    if (!c || !c->pg) return addError(env, err, NULL, ERR_SERVER_GONE, "no connection");
    if (PQtransactionStatus(c->pg) == PQTRANS_IDLE) return 0;
    PGresult *res = PQexec(c->pg, command);
    int code = checkResult(env, err, c->pg, res);
    if (code == 0) PQclear(res);
    return code;
}

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_commitConnection(JNIEnv *env, jobject self,
        jbyteArray h, jobject err) {
    return endTransaction(env, h, err, "COMMIT");
}

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_rollbackConnection(JNIEnv *env, jobject self,
        jbyteArray h, jobject err) {
    return endTransaction(env, h, err, "ROLLBACK");
}

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_closeConnection(JNIEnv *env, jobject self,
        jbyteArray h, jobject err) {
    Conn *c = connOf(env, h);
    if (c && c->pg) {
        PQfinish(c->pg);
        c->pg = NULL;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_freeConnectionHandle(JNIEnv *env, jobject self,
        jbyteArray h) {
    Conn *c = connOf(env, h);
    if (c) {
        if (c->pg) PQfinish(c->pg);
        free(c);
    }
    return 0;
}

/* ------------------------------------------------------------------ statements */

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_openStatement(JNIEnv *env, jobject self,
        jbyteArray connH, jobject holder, jobject err) {
    Conn *c = connOf(env, connH);
    if (!c || !c->pg) return addError(env, err, NULL, ERR_SERVER_GONE, "no connection");
    Stmt *st = calloc(1, sizeof(Stmt));
    st->conn = c;
    st->row = -1;
    return setHandle(env, holder, st);
}

static void freeParamsInfo(Stmt *st) {
    free(st->paramTypes); free(st->paramModes); free(st->outCol); free(st->chunkPos);
    st->paramTypes = NULL; st->paramModes = NULL; st->outCol = NULL; st->chunkPos = NULL;
    st->nparams = 0;
}

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_closeStatement(JNIEnv *env, jobject self,
        jbyteArray h, jobject err) {
    Stmt *st = stmtOf(env, h);
    if (st && st->prepared && st->conn->pg && PQtransactionStatus(st->conn->pg) != PQTRANS_INERROR) {
        char sql[64];
        snprintf(sql, sizeof(sql), "DEALLOCATE %s", st->name);
        PQclear(PQexec(st->conn->pg, sql));
        st->prepared = 0;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_freeStatementHandle(JNIEnv *env, jobject self,
        jbyteArray h) {
    Stmt *st = stmtOf(env, h);
    if (st) {
        setResult(st, NULL);
        freeParamsInfo(st);
        free(st);
    }
    return 0;
}

/* The session statements of the server's dialect that PostgreSQL spells otherwise. Returns 1 when
   sql was one of them (the outcome in *code), 0 otherwise. */
static int executeDialect(JNIEnv *env, jobject err, Stmt *st, const char *sql, int *code) {
    Conn *c = st->conn;
    const char *rest;
    PGresult *res = NULL;
    if ((rest = matchWords(sql, "alter session set autocommit"))) {
        while (isspace((unsigned char) *rest) || *rest == '=' || *rest == '\'') rest++;
        int on = !strncasecmp(rest, "on", 2);
        if (on && PQtransactionStatus(c->pg) != PQTRANS_IDLE) {
            res = PQexec(c->pg, "COMMIT");
            if ((*code = checkResult(env, err, c->pg, res)) < 0) return 1;
            PQclear(res);
        }
        const char *value = on ? "on" : "off";
        res = PQexecParams(c->pg, "select set_config('soqol.autocommit', $1, false)", 1, NULL, &value, NULL, NULL, 0);
        if ((*code = checkResult(env, err, c->pg, res)) < 0) return 1;
        PQclear(res);
        c->autocommit = on;
    } else if ((rest = matchWords(sql, "set transaction isolation level"))) {
        static const char *levels[] = { "read uncommitted", "read committed", "repeatable read", "serializable" };
        const char *level = NULL;
        for (int i = 0; i < 4 && !level; i++)
            if (matchWords(rest, levels[i])) level = levels[i];
        if (!level) return 0;
        char text[128];
        snprintf(text, sizeof(text), "SET SESSION CHARACTERISTICS AS TRANSACTION ISOLATION LEVEL %s", level);
        res = PQexec(c->pg, text);
        if ((*code = checkResult(env, err, c->pg, res)) < 0) return 1;
        PQclear(res);
    } else if ((rest = matchWords(sql, "alter database kill session "))) {
        char id[24] = "";
        sscanf(rest, "%23[0-9]", id);
        const char *value = id;
        res = PQexecParams(c->pg, "select pg_terminate_backend($1::int)", 1, NULL, &value, NULL, NULL, 0);
        if ((*code = checkResult(env, err, c->pg, res)) < 0) return 1;
        int killed = PQntuples(res) == 1 && *PQgetvalue(res, 0, 0) == 't';
        PQclear(res);
        if (!killed) {
            char msg[96];
            snprintf(msg, sizeof(msg), "session %s not found", id);
            *code = addError(env, err, c->pg, ERR_GENERIC, msg);
            return 1;
        }
    } else {
        return 0;
    }
    setResult(st, PQmakeEmptyPGresult(c->pg, PGRES_COMMAND_OK));
    *code = 0;
    return 1;
}

static char *bytesToString(JNIEnv *env, jbyteArray arr) {
    jsize len = arr ? (*env)->GetArrayLength(env, arr) : 0;
    char *s = calloc(len + 1, 1);
    if (len) (*env)->GetByteArrayRegion(env, arr, 0, len, (jbyte *) s);
    return s;
}

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_executeStatementSql(JNIEnv *env, jobject self,
        jbyteArray h, jbyteArray sqlBytes, jobject err) {
    Stmt *st = stmtOf(env, h);
    if (!st || !st->conn->pg) return addError(env, err, NULL, ERR_SERVER_GONE, "no connection");
    char *sql = bytesToString(env, sqlBytes);
    int code;
    setResult(st, NULL);
    if (!executeDialect(env, err, st, sql, &code) && (code = beginIfNeeded(env, err, st->conn)) == 0) {
        PGresult *res = PQexec(st->conn->pg, sql);
        if ((code = checkResult(env, err, st->conn->pg, res)) == 0) setResult(st, res);
    }
    free(sql);
    return code;
}

/* The parameter modes of a prepared 'call name(...)', from the procedure's definition. */
static void readCallModes(Stmt *st, const char *sql) {
    const char *rest = matchWords(sql, "call ");
    if (!rest) return;
    char name[256] = "";
    sscanf(rest, " %255[^( \t\r\n]", name);
    char count[16];
    snprintf(count, sizeof(count), "%d", st->nparams);
    const char *values[2] = { name, count };
    PGresult *res = PQexecParams(st->conn->pg,
        "select coalesce(array_to_string(proargmodes, ''), '') from pg_proc where prokind = 'p'"
        " and proname = lower(split_part($1, '.', -1)) and coalesce(array_length(proallargtypes, 1), pronargs) = $2::int"
        " limit 1",
        2, NULL, values, NULL, NULL, 0);
    if (PQresultStatus(res) == PGRES_TUPLES_OK && PQntuples(res) == 1) {
        const char *modes = PQgetvalue(res, 0, 0);
        int out = 0;
        for (int i = 0; i < st->nparams; i++) {
            char m = i < (int) strlen(modes) ? modes[i] : 'i';
            st->paramModes[i] = m == 'o' ? 2 : m == 'b' ? 3 : 1;
            st->outCol[i] = (m == 'o' || m == 'b') ? out++ : -1;
        }
    }
    PQclear(res);
}

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_translateStatement(JNIEnv *env, jobject self,
        jbyteArray h, jbyteArray sqlBytes, jobject err) {
    Stmt *st = stmtOf(env, h);
    if (!st || !st->conn->pg) return addError(env, err, NULL, ERR_SERVER_GONE, "no connection");
    char *src = bytesToString(env, sqlBytes);
    char *sql = translatePlaceholders(src);
    free(src);
    snprintf(st->name, sizeof(st->name), "soqol_%d", ++st->conn->counter);
    PGresult *res = PQprepare(st->conn->pg, st->name, sql, 0, NULL);
    int code = checkResult(env, err, st->conn->pg, res);
    if (code == 0) {
        PQclear(res);
        st->prepared = 1;
        res = PQdescribePrepared(st->conn->pg, st->name);
        if ((code = checkResult(env, err, st->conn->pg, res)) == 0) {
            freeParamsInfo(st);
            st->nparams = PQnparams(res);
            st->paramTypes = calloc(st->nparams + 1, sizeof(Oid));
            st->paramModes = calloc(st->nparams + 1, sizeof(int));
            st->outCol = calloc(st->nparams + 1, sizeof(int));
            st->chunkPos = calloc(st->nparams + 1, sizeof(int));
            for (int i = 0; i < st->nparams; i++) {
                st->paramTypes[i] = PQparamtype(res, i);
                st->paramModes[i] = 1;
                st->outCol[i] = -1;
            }
            PQclear(res);
            readCallModes(st, sql);
        }
    }
    free(sql);
    return code;
}

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_fillStatementParamsMetaData(JNIEnv *env,
        jobject self, jbyteArray h, jobject params, jobject err) {
    Stmt *st = stmtOf(env, h);
    if (!st || !st->prepared) return addError(env, err, NULL, ERR_GENERIC, "statement is not prepared");
    (*env)->CallStaticVoidMethod(env, wrapperClass, midSetParameterCount, params, (jint) st->nparams);
    RETURN_IF_THROWN(env);
    for (int i = 0; i < st->nparams; i++) {
        int vsql, vc, len, scale;
        typeInfo(st->paramTypes[i], -1, &vsql, &vc, &len, &scale);
        (*env)->CallStaticVoidMethod(env, wrapperClass, midPutParamMetaData, params, (jint) (i + 1), (jint) vsql,
                                     (jint) len, (jint) scale, (jint) st->paramModes[i]);
        RETURN_IF_THROWN(env);
    }
    return 0;
}

static void freeParams(Params *p) {
    for (int i = 0; i < p->n; i++) free(p->values[i]);
    free(p->values); free(p->lengths); free(p->formats);
    p->values = NULL; p->lengths = NULL; p->formats = NULL; p->n = 0;
}

/* Reads one parameter's raw value: a LOB block by block, anything else whole. */
static int readParam(JNIEnv *env, jobject param, int vsql, unsigned char **out, size_t *outLen) {
    jbyteArray data = (*env)->CallStaticObjectMethod(env, wrapperClass, midGetRawData, param);
    if ((*env)->ExceptionCheck(env)) return ERR_GENERIC;
    *out = NULL;
    *outLen = 0;
    if (data == NULL) return 0;
    if (!isLob(vsql)) {
        *outLen = (size_t) (*env)->GetArrayLength(env, data);
        *out = malloc(*outLen + 1);
        (*env)->GetByteArrayRegion(env, data, 0, (jsize) *outLen, (jbyte *) *out);
        return 0;
    }
    size_t cap = LOB_BUFFER_SIZE;
    *out = malloc(cap + 1);
    for (;;) {
        jint size = (*env)->CallStaticIntMethod(env, wrapperClass, midGetLobBlockSize, param);
        if ((*env)->ExceptionCheck(env)) { free(*out); *out = NULL; return ERR_GENERIC; }
        if (size <= 0) break;
        if (*outLen + size > cap) {
            while (*outLen + size > cap) cap *= 2;
            *out = realloc(*out, cap + 1);
        }
        (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) *out + *outLen);
        *outLen += size;
        (*env)->DeleteLocalRef(env, data);
        data = (*env)->CallStaticObjectMethod(env, wrapperClass, midGetRawData, param);
        if ((*env)->ExceptionCheck(env)) { free(*out); *out = NULL; return ERR_GENERIC; }
        if (data == NULL) break;
    }
    return 0;
}

/* Turns a raw value of C type vc into what PostgreSQL takes for a parameter of the given type. */
static void toServerValue(Params *p, int i, Oid type, int vc, unsigned char *raw, size_t len) {
    char text[128];
    p->formats[i] = 0;
    if (raw == NULL) { p->values[i] = NULL; return; }
    switch (vc) {
    case VC_INT: snprintf(text, sizeof(text), "%d", (int32_t) getLE(raw, 4)); break;
    case VC_INT64: snprintf(text, sizeof(text), "%lld", (long long) (int64_t) getLE(raw, 8)); break;
    case VC_DOUBLE: { uint64_t b = getLE(raw, 8); double d; memcpy(&d, &b, 8); formatDouble(d, 15, text, sizeof(text)); break; }
    case VC_FLOAT: { uint32_t b = (uint32_t) getLE(raw, 4); float f; memcpy(&f, &b, 4); formatDouble(f, 7, text, sizeof(text)); break; }
    case VC_DATE: case VC_TIME: case VC_TIMESTAMP:
        if (len == 16) { formatDateTime(raw, vc, text, sizeof(text)); break; }
        /* fall through */
    default:
        if (vc == VC_BINARY && type == OID_BYTEA) {
            p->formats[i] = 1;
            p->lengths[i] = (int) len;
        }
        raw[len] = 0;
        p->values[i] = (char *) raw;
        return;
    }
    free(raw);
    p->values[i] = strdup(text);
}

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_fillStatementParams(JNIEnv *env, jobject self,
        jbyteArray h, jobject params, jint count, jobject err) {
    Stmt *st = stmtOf(env, h);
    if (!st || !st->prepared) return addError(env, err, NULL, ERR_GENERIC, "statement is not prepared");
    jbyteArray existing = (*env)->CallStaticObjectMethod(env, wrapperClass, midGetHandle, params);
    RETURN_IF_THROWN(env);
    Params *p = (Params *) fromHandle(env, existing);
    if (p == NULL) {
        p = calloc(1, sizeof(Params));
        p->tag = TAG_PARAMS;
    }
    freeParams(p);
    p->n = count;
    p->values = calloc(count + 1, sizeof(char *));
    p->lengths = calloc(count + 1, sizeof(int));
    p->formats = calloc(count + 1, sizeof(int));
    if (existing == NULL && setHandle(env, params, p) < 0) return ERR_GENERIC;
    for (int i = 0; i < count; i++) {
        jobject param = (*env)->CallStaticObjectMethod(env, wrapperClass, midGetParam, params, (jint) (i + 1));
        if ((*env)->ExceptionCheck(env)) return ERR_GENERIC;
        int vsql = (*env)->CallStaticIntMethod(env, wrapperClass, midGetParamVSqlTypeIdx, param);
        int vc = (*env)->CallStaticIntMethod(env, wrapperClass, midGetParamVCTypeIdx, param);
        RETURN_IF_THROWN(env);
        unsigned char *raw;
        size_t len;
        if (readParam(env, param, vsql, &raw, &len) < 0) return ERR_GENERIC;
        toServerValue(p, i, i < st->nparams ? st->paramTypes[i] : 0, vc, raw, len);
        (*env)->DeleteLocalRef(env, param);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_executeStatement(JNIEnv *env, jobject self,
        jbyteArray h, jbyteArray buffer, jint count, jobject err) {
    Stmt *st = stmtOf(env, h);
    if (!st || !st->conn->pg) return addError(env, err, NULL, ERR_SERVER_GONE, "no connection");
    Params *p = (Params *) fromHandle(env, buffer);
    setResult(st, NULL);
    int code = beginIfNeeded(env, err, st->conn);
    if (code < 0) return code;
    PGresult *res = PQexecPrepared(st->conn->pg, st->name, p ? p->n : 0, p ? (const char *const *) p->values : NULL,
                                   p ? p->lengths : NULL, p ? p->formats : NULL, 0);
    if ((code = checkResult(env, err, st->conn->pg, res)) == 0) setResult(st, res);
    if (st->chunkPos) memset(st->chunkPos, 0, (st->nparams + 1) * sizeof(int));
    return code;
}

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_getStatementColumnCount(JNIEnv *env, jobject self,
        jbyteArray h, jobject err) {
    Stmt *st = stmtOf(env, h);
    return st && st->res && PQresultStatus(st->res) == PGRES_TUPLES_OK ? PQnfields(st->res) : 0;
}

JNIEXPORT jlong JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_getStatementRowCount(JNIEnv *env, jobject self,
        jbyteArray h, jobject err) {
    Stmt *st = stmtOf(env, h);
    return st && st->res ? atoll(PQcmdTuples(st->res)) : 0;
}

/* ------------------------------------------------------------------ result sets */

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_bindColumns(JNIEnv *env, jobject self,
        jbyteArray h, jobject rs, jobject err) {
    Stmt *st = stmtOf(env, h);
    if (!st || !st->res) return addError(env, err, NULL, ERR_GENERIC, "statement has no result");
    jobject md = (*env)->CallStaticObjectMethod(env, wrapperClass, midGetSOQOLMetaData, rs);
    RETURN_IF_THROWN(env);
    int ncols = PQnfields(st->res);
    for (int i = 0; i < ncols; i++) {
        int vsql, vc, len, scale;
        typeInfo(PQftype(st->res, i), PQfmod(st->res, i), &vsql, &vc, &len, &scale);
        (*env)->CallStaticVoidMethod(env, wrapperClass, midPutColumnMetaData, md, (jint) (i + 1), (jint) vsql,
                                     (jint) len, (jint) scale, newString(env, st->conn->pg, PQfname(st->res, i)));
        RETURN_IF_THROWN(env);
        jobject col = (*env)->CallStaticObjectMethod(env, wrapperClass, midGetColumnData, rs, (jint) (i + 1));
        RETURN_IF_THROWN(env);
        (*env)->CallStaticVoidMethod(env, wrapperClass, midSetOutSoqolCTypeIdx, col, (jint) vc);
        RETURN_IF_THROWN(env);
        (*env)->DeleteLocalRef(env, col);
    }
    Cursor *cur = calloc(1, sizeof(Cursor));
    cur->tag = TAG_CURSOR;
    cur->ncols = ncols;
    cur->chunkPos = calloc(ncols + 1, sizeof(int));
    cur->chunkRow = calloc(ncols + 1, sizeof(int));
    return setHandle(env, rs, cur);
}

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_fetchRow(JNIEnv *env, jobject self,
        jbyteArray h, jobject err) {
    Stmt *st = stmtOf(env, h);
    if (!st || !st->res) return addError(env, err, NULL, ERR_GENERIC, "statement has no result");
    if (st->row < PQntuples(st->res)) st->row++;
    return st->row < PQntuples(st->res) ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_fillColumnData(JNIEnv *env, jobject self,
        jbyteArray h, jbyteArray rsH, jobject col, jint columnIdx, jint vc, jobject err) {
    Stmt *st = stmtOf(env, h);
    Cursor *cur = (Cursor *) fromHandle(env, rsH);
    if (!st || !cur || columnIdx < 1 || columnIdx > cur->ncols)
        return addError(env, err, NULL, ERR_GENERIC, "no such column");
    if (cur->chunkRow[columnIdx] != st->row) {
        cur->chunkRow[columnIdx] = st->row;
        cur->chunkPos[columnIdx] = 0;
    }
    return deliverValue(env, err, st->conn->pg, col, st->res, st->row, columnIdx - 1, vc, &cur->chunkPos[columnIdx]);
}

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_fillParamData(JNIEnv *env, jobject self,
        jbyteArray h, jbyteArray buffer, jobject param, jint paramIdx, jint vc, jobject err) {
    Stmt *st = stmtOf(env, h);
    if (!st || paramIdx < 1 || paramIdx > st->nparams || st->outCol[paramIdx - 1] < 0) {
        char msg[64];
        snprintf(msg, sizeof(msg), "parameter %d is not an OUT parameter", (int) paramIdx);
        return addError(env, err, NULL, ERR_GENERIC, msg);
    }
    return deliverValue(env, err, st->conn->pg, param, st->res, 0, st->outCol[paramIdx - 1], vc,
                        &st->chunkPos[paramIdx]);
}

JNIEXPORT jint JNICALL Java_ru_melrotec_soqol_jdbc_utils_JDBCLibHolder_freeHandle(JNIEnv *env, jobject self,
        jbyteArray h) {
    void *ptr = fromHandle(env, h);
    if (ptr == NULL) return 0;
    if (*(int *) ptr == TAG_CURSOR) {
        Cursor *cur = ptr;
        free(cur->chunkPos);
        free(cur->chunkRow);
    } else if (*(int *) ptr == TAG_PARAMS) {
        freeParams((Params *) ptr);
    }
    free(ptr);
    return 0;
}

package ru.melrotec.soqol.jdbc.types.rowid;

import java.nio.charset.StandardCharsets;
import java.sql.RowId;
import java.util.Arrays;

import ru.melrotec.soqol.jdbc.api.SOQOLRowId;

/**
 * The factory for creating {@link SOQOLRowId} objects.
 */
public abstract class SOQOLRowIdFactory {

    /**
     * The private class which implements the interface SOQOLRowId
     */
    private static class SOQOLRowIdImpl implements SOQOLRowId {
        /**
         * The raw byte array for ID value.
         */
        private final byte[] internalBytes;

        /**
         * The calculated hash value for this RowID.
         */
        private final int hash;

        /**
         * The string representation of internalBytes
         */
        private final String stringRepresentation;


        /**
         * The private constructor for initialization of the internal fields
         *
         * @param bytes The content of a RowID as a byte array
         */
        private SOQOLRowIdImpl(byte[] bytes) {
            // Copy so later changes to the caller's array cannot alter this id. The hash and text
            // are computed once from the copy and are never recomputed.
            this.internalBytes = bytes == null ? null : Arrays.copyOf(bytes, bytes.length);
            this.hash = calculateHash(this.internalBytes);
            this.stringRepresentation = convertBytesToString(internalBytes);
        }

        @Override
        public byte[] getBytes() {
            // Returns the UTF-8 bytes of the lowercase hex text, not the raw bytes: raw {0x0A,
            // 0xFF} gives the 4 bytes of "0aff". getInternalBytes returns the raw ones.
            return stringRepresentation != null ? stringRepresentation.getBytes(StandardCharsets.UTF_8) : null;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof RowId)) {
                return false;
            }
            RowId other = (RowId) obj;
            // The hex text bytes are compared, so another RowId is equal only if its getBytes
            // yields the same hex text.
            return Arrays.equals(getBytes(), other.getBytes());
        }

        @Override
        public String toString() {
            return stringRepresentation;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public byte[] getInternalBytes() {
            return this.internalBytes != null ? Arrays.copyOf(internalBytes, internalBytes.length) : null;
        }
    }

    /**
     * Creates the new instance of the RowId from a string
     *
     * @param string The string representation of the RowId
     * @return The implementation of {@link SOQOLRowId}
     */
    public static SOQOLRowId getSOQOLRowId(String string) {
        return string != null ? new SOQOLRowIdImpl(convertStringToBytes(string)) : null;
    }

    /**
     * Creates the new instance of the RowId
     *
     * @param rowId The object which implements {@link RowId}
     * @return The implementation of {@link SOQOLRowId}
     */
    public static SOQOLRowId getSOQOLRowId(RowId rowId) {
        // The other RowId is read through its toString, which is then parsed as hex pairs.
        return rowId != null && rowId.toString() != null ? new SOQOLRowIdImpl(convertStringToBytes(rowId.toString())) : null;
    }

    /**
     * Creates the new instance of the RowId from a byte array
     *
     * @param bytes The content of the RowId as a byte array
     * @return The implementation of {@link SOQOLRowId}
     */
    public static SOQOLRowId getSOQOLRowId(byte[] bytes) {
        return bytes != null ? new SOQOLRowIdImpl(bytes) : null;
    }

    /**
     * Converting a string to a bytearray
     *
     * @param string The input string
     * @return The same content as a byte array
     */
    private static byte[] convertStringToBytes(String string) {
        if (string == null) {
            return null;
        }
        int len = string.length();
        // An odd trailing character is dropped: "abc" gives {0xab}.
        len = len % 2 == 0 ? len : len - 1;

        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(string.charAt(i), 16) << 4)
                    + Character.digit(string.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Converting a bytearray to a string
     *
     * @param bytes The input byte array
     * @return The same content as a string
     */
    private static String convertBytesToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (byte b : bytes) {
            // A negative byte prints as two digits, so (byte) -1 gives "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Calculates a hash value for a byte array
     *
     * @param bytes The input byte array
     * @return The hash for the input byte array
     */
    private static int calculateHash(byte[] bytes) {
        // The hash starts at 0, unlike Arrays.hashCode, so null and empty both hash to 0. For
        // example, {1, 2} gives 31*1+2 = 33.
        int hash = 0;
        if (bytes != null) {
            for (byte b : bytes) {
                hash = 31 * hash + b;
            }
        }
        return hash;
    }
}

package app.audio.bext;

/**
 * The text fields of the bext chunk (EBU Tech 3285, version 0) with their fixed widths in bytes.
 * The chunk is these fields in order, with the 8-byte time reference and the 2-byte version after
 * ORIGINATION_TIME. RESERVED is the 254 reserved bytes of version 0; CODING_HISTORY takes no room,
 * as the exporter writes none.
 */
public enum BextField {
    DESCRIPTION(256),
    ORIGINATOR(32),
    ORIGINATOR_REFERENCE(32),
    ORIGINATION_DATE(10),
    ORIGINATION_TIME(8),
    RESERVED(254),
    CODING_HISTORY(0);

    private final int maxLength;

    BextField(int maxLength) {
        this.maxLength = maxLength;
    }

    public int maxLength() {
        return maxLength;
    }

    /** The bext chunk's size: every field, the time reference (8) and the version (2). */
    public static int chunkSize() {
        int size = Long.BYTES + Short.BYTES;
        for (BextField field : values()) {
            size += field.maxLength;
        }
        return size;
    }

    /** Characters enough for the widest field. */
    public static int stringCapacity() {
        int capacity = 0;
        for (BextField field : values()) {
            capacity = Math.max(capacity, field.maxLength);
        }
        return capacity;
    }
}

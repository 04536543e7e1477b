package unnamed;

import javax.microedition.rms.RecordStoreException;

/**
 * Record store wrapper that keeps the ids of fixed-size records in a memory
 * buffer, which is stored as the first record of the store.
 */
public final class ByteRecordDatabase {
    private RecordStoreHandle recordStore;
    private final int recordSize;
    private final int growCount;
    private final byte headerCount;
    private byte[] buffer;
    private int cursor = -1;
    private boolean dirty = false;
    private static final byte[] oneByte = new byte[1];
    private static final int HEADER_LEN = 2;
    public byte version = -1;
    /**
     * the most records the caller keeps (MessageStore drops the oldest beyond it)
     */
    public int maxRecords;
    
    /**
     * the highest epoch position, kept here by the caller (MessageStore); 0 while unknown
     */
    public char highestEpoch = '\u0000';
    public byte sortField = -1;
    private byte[] scratch = null;

    public ByteRecordDatabase(String name, int recordSize, int growCount, byte headerCount, byte initialVersion) throws RecordStoreException{
        this.recordSize = HEADER_LEN + recordSize;
        this.growCount = growCount;
        this.headerCount = headerCount;
        this.scratch = new byte[recordSize + HEADER_LEN];
        byte[] versionRecord = new byte[1];
        openDatabase(name);
        try {
            if (this.recordStore.getNumRecords() == 0) {
                this.buffer = new byte[(this.recordSize * this.growCount)];
                this.recordStore.addRecord(this.buffer, 0, this.recordSize);
                this.recordStore.addRecord(oneByte, 0, 1);
                versionRecord[0] = initialVersion;
                this.recordStore.addRecord(versionRecord, 0, 1);
                for (int i = 0; i < headerCount; i++) {
                    this.recordStore.addRecord(null, 0, 0);
                }
            } else {
                if (this.growCount == 500) {
                    this.buffer = this.recordStore.getRecord(1);
                    if (this.buffer.length < this.recordSize * this.growCount) {
                        this.buffer = new byte[(this.recordSize * this.growCount)];
                        this.recordStore.readRecord(1, this.buffer, 0);
                    }
                } else {
                    this.buffer = new byte[(this.recordStore.getRecordSize(1) + (this.recordSize * this.growCount))];
                    this.recordStore.readRecord(1, this.buffer, 0);
                }
                this.recordStore.readRecord(3, versionRecord, 0);
            }
        } catch (Exception e) {
           close(false);
           throw new RecordStoreException(e.toString());
        }
        this.version = versionRecord[0];
        this.maxRecords = -1;
        Log.log(name + " is Opened. Version = " + this.version);
    }
    
    private void resetState() {
        this.recordStore = null;
        this.buffer = null;
        cursor = -1;
        dirty = false;
    }

    /**
     * Constructor
     *
     * @param name record store name
     * @param recordSize sum of the size of all fields in one record
     * @param growCount number of records the buffer grows by
     * @param headerCount number of empty records added to a new store
     * @param maxRecords initial value of maxRecords
     * @param initialVersion the database version which is set for a newly initialized db
     */
    public ByteRecordDatabase(String name, int recordSize, int growCount, byte headerCount, int maxRecords, byte initialVersion)
            throws RecordStoreException {
        this(name, recordSize, growCount, headerCount, initialVersion);
        this.maxRecords = maxRecords;
    }
    
    /**
     * Return number of records fit in the buffer.
     *
     * @return number of records fit in the buffer.
     */
    private int countSlots() {
        return this.buffer.length / this.recordSize;
    }
    
    private void openDatabase(String name) throws RecordStoreException {
        Log.log("opening Database: " + name);
        if (this.recordStore == null) {
            this.recordStore = RecordStoreHandle.open(name, true);
        }
        if (!this.hasEnoughSpace()) {
            if (this.recordStore != null) {
                this.recordStore.close();
                this.recordStore = null;
            }
            throw new RecordStoreException(LocalStrings.getString(1087));
        }
    }
    
    private final int readRecordId() {
        int i = 0;
        for (int k = 0; k < HEADER_LEN; k++) {
            if (this.cursor + k < this.buffer.length) {
                i |= (this.buffer[this.cursor + k] & 255) << (1 - k) * 8;
            }
        }
        return i;
    }
    
    private void writeRecordId(int i) {
        boolean isDirty = false;
        for (int j = 0; j < HEADER_LEN; j++) {
            if (this.buffer[this.cursor + j] != ((byte) (i >>> ((1 - j) * 8)))) {
                this.buffer[this.cursor + j] = (byte)(i >>> ((1 - j) * 8));
                isDirty = true;
            }
        }
        if (isDirty) {
            this.dirty = true;
        }
    }
    
    /**
     * Grow the buffer with recordCount records.
     *
     * @param recordCount number of records to add to the buffer
     */
    private void growBuffer(int recordCount) {
        byte[] newBuffer = new byte[this.buffer.length + (recordCount * this.recordSize)];
        System.arraycopy(this.buffer, 0, newBuffer, 0, this.buffer.length);
        this.buffer = newBuffer;
    }
    
    /*
    * Set the cursor to the offset of the first free record and
    * return the 1-based index of that slot.
    * If not found, grow the buffer and set cursor to the old end of the buffer.
    *
    */
    private int findFreeRecord() {
        int i = 0;
        int index = 1;
        while (i < this.buffer.length - HEADER_LEN + 1) {
            if (isEmptyRecord(i)) {
                this.cursor = i;
                return index;
            }
            i += this.recordSize;
            index++;
        }
        growBuffer(this.growCount);
        this.cursor = i;
        return index;
    }
    
    /**
     * Return the data of the current record.
     *
     * @return byte[] data of the current record, or null on failure.
     */
    public final byte[] readRecord(){
        byte[] readingRecord = null;
        try {
            readingRecord = this.recordStore.getRecord(readRecordId());
        } catch (Exception e) {
            Log.log(e);
        }
        return readingRecord;
    }
    
    /**
     * Adds a record to the record store and keeps its id in the first free slot
     *
     * @param data data of the record
     * @param offset starting position of data
     * @param  numBytes size of data to be added
     */
    public final void addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
        addRecordWithFlag(data, offset, numBytes, false);
    }
    
    public final void addRecordWithFlag(byte[] data, int offset, int numBytes, boolean useSlotIndex) throws RecordStoreException{
        if (this.recordStore == null) {
            Log.log("ByteDatabase.addRecord() -- Recordstore is null");
            return;
        }
        int newRecordId = 0;
        if (!useSlotIndex) {
            newRecordId = recordStore.addRecord(data, offset, numBytes);
            findFreeRecord();
        } else {
            // the slot index is used as the id, nothing is written to the record store
            newRecordId = findFreeRecord();
        }
        writeRecordId(newRecordId);
        this.dirty = true;
    }
    
    /**
     * Delete current record
     *
     */
    public final void deleteCurrent(){
        deleteRecord(false);
    }
    
    /**
     * Delete current record
     *
     */
    public final void deleteRecord(boolean isTempRecord) {
        try {
            if (!isTempRecord) {
                this.recordStore.deleteRecord(readRecordId());
            }
            zeroRecord(this.cursor);
            this.dirty = true;
        } catch (Exception e) {
            Log.log(e);
        }
    }
    
    private final void zeroRecord(int position) {
        for (int j = 0; j < this.recordSize; j++) {
            this.buffer[position + j] = (byte)0;
        }
    }
    
    /**
     * Return a long field in the current record
     *
     * @return a long field in the current record
     */
    public final long getLongField(byte fieldNum){
        if (fieldNum < 0) {
            throw new IllegalArgumentException("negative field parameter: " + fieldNum);
        }
        return DataUtils.readLong(this.buffer, this.cursor + fieldNum + HEADER_LEN);
    }
    
    /**
     * Return an integer field in the current record.
     *
     * @return an integer field in the current record
     */
    public final int getIntField(byte fieldNum){
        if (fieldNum < 0) {
            throw new IllegalArgumentException("negative field parameter: " + fieldNum);
        }
        return DataUtils.readInt(this.buffer, this.cursor + fieldNum + HEADER_LEN);
    }
    
    /**
     * Return a character field in the current record
     *
     * @return a character field in the current record
     */
    public final char getCharField(byte fieldNum){
        if (fieldNum < 0) {
            throw new IllegalArgumentException("negative field parameter: " + fieldNum);
        }
        return DataUtils.readChar(this.buffer, this.cursor + fieldNum + HEADER_LEN);
    }
    
    /**
     * Return a byte field in the current record
     *
     * @return a byte field in the current record
     */
    public final byte getByteField(byte fieldNum){
        if (fieldNum < 0) {
            throw new IllegalArgumentException("negative field parameter: " + fieldNum);
        }
        return this.buffer[this.cursor + fieldNum + HEADER_LEN];
    }
    
    /**
     * set a long type field in the current record
     *
     * @param fieldIndex the index of the field
     * @param value the value the field needs to be set with
     */
    public final void setLongField(byte fieldIndex, long value) {
        checkField(fieldIndex, (byte)1);                
        if (DataUtils.writeLong(value, this.buffer, this.cursor + fieldIndex + HEADER_LEN)) {
            this.dirty = true;
            updateSortOrder(fieldIndex, (byte)8);
        }
    }
    
    /**
     * set an integer type field in the current record
     *
     * @param fieldIndex the index of the field
     * @param value the value the field needs to be set with
     */
    public final void setIntField(byte fieldIndex, int value){
        checkField(fieldIndex, (byte)4);           
        if (this.buffer == null) {
            return;
        }
        if (DataUtils.writeInt(value, this.buffer, this.cursor + fieldIndex + HEADER_LEN)) {
            this.dirty = true;
            updateSortOrder(fieldIndex, (byte)4);
        }
    }
    
    private void checkField(byte fieldIndex, byte byteCount){
        if (fieldIndex < 0 || HEADER_LEN + fieldIndex + byteCount > this.recordSize) {
            throw new IllegalArgumentException("invalid field parameter: " + fieldIndex);
        }
    }
    
    private void updateSortOrder(byte fieldNum, byte byteLength){
        if (this.sortField == fieldNum) {
            long toBeUpdate = DataUtils.readBytesAsLong(this.buffer, this.cursor + HEADER_LEN + fieldNum, byteLength);
            int i = 0;
            while (i < this.buffer.length && (i == this.cursor || isEmptyRecord(i) ||
                    toBeUpdate >= DataUtils.readBytesAsLong(this.buffer, i + HEADER_LEN + fieldNum, byteLength))) {
                i += this.recordSize;
            }
            if (i < this.buffer.length) {
                moveRecord(this.cursor, i);
            } else {
                // raised above all others: moved after the last one
                i -= this.recordSize;
                while (i > this.cursor && isEmptyRecord(i)) {
                    i -= this.recordSize;
                }
                if (i > this.cursor) {
                    if (i + this.recordSize == this.buffer.length) {
                        growBuffer(this.growCount);
                    }
                    moveRecord(this.cursor, i + this.recordSize);
                }
            }
        }
    }
    
    private void moveRecord(int from, int to) {
        saveRecordTemp(from);
        zeroRecord(from);
        int newPosition = placeRecord(to);
        if (this.cursor == from) {
            this.cursor = newPosition;
        }
    }
    
    private int placeRecord(int position) {
        int j = 0;
        byte[] newBuffer;
        if (isEmptyRecord(position)) {
            j = position;
        } else if (position - this.recordSize >= 0 && isEmptyRecord(position - this.recordSize)) {
            j = position - this.recordSize;
        } else {
            if (!isEmptyRecord(this.buffer.length - this.recordSize)) {
                newBuffer = new byte[(this.buffer.length + (this.growCount * this.recordSize))];
                if (position > 0) {
                    System.arraycopy(this.buffer, 0, newBuffer, 0, position);
                }
                System.arraycopy(this.buffer, position, newBuffer, position + this.recordSize, this.buffer.length - position);
                this.buffer = newBuffer;
            } else {
                System.arraycopy(this.buffer, position, this.buffer, position + this.recordSize, (this.buffer.length - position) - this.recordSize);
            }
            j = position;
        }
        System.arraycopy(this.scratch, 0, this.buffer, j, this.recordSize);
        return j;
    }
    
    private void saveRecordTemp(int position){
        System.arraycopy(this.buffer, position, this.scratch, 0, this.recordSize);
    }
    
    /**
     * check if the first two bytes of the record, which hold the record id, are empty.
     * A negative offset counts as empty.
     *
     * @param recordOffset the start offset of the record
     */
    private boolean isEmptyRecord(int recordOffset){
        boolean isEmpty = true;
        int bufferLength = this.buffer.length;
        if (recordOffset >= 0) {
            int j = 0;
            while (j < HEADER_LEN && recordOffset + j < bufferLength) {
                if (this.buffer[recordOffset + j] != 0) {
                    isEmpty = false;
                    break;
                }
                j++;
            }
        }
        return isEmpty;
    }
    
    /**
     * set a char type field in the current record
     *
     * @param fieldNum the index of the field
     * @param value the value the field needs to be set with
     */
    public final void setCharField(byte fieldNum, char value){
        checkField(fieldNum, (byte)1);
        if (DataUtils.writeChar(value, this.buffer, this.cursor + fieldNum + HEADER_LEN)) {
            this.dirty = true;
            updateSortOrder(fieldNum, (byte)2);
        }
    }
    
    /**
     * set a byte type field in the current record
     *
     * @param fieldIndex the index of the field
     * @param value the value the field needs to be set with
     */
    public final void setByteField(byte fieldIndex, byte value)  {
        checkField(fieldIndex, (byte)1);
        if (this.buffer[this.cursor + fieldIndex + HEADER_LEN] != value) {
            this.buffer[this.cursor + fieldIndex + HEADER_LEN] = value;
            this.dirty = true;
            updateSortOrder(fieldIndex, (byte)1);
        }
    }
    
    /**
     * set the given byte field of all records to value
     *
     * @param fieldIndex the index of the field
     * @param value the value the field needs to be set with
     */
    public final void setAllByteFields(byte fieldIndex, byte value){
        try {
            rewind();
            while (findNext((byte)0, (byte)0, 0)) {
                setByteField(fieldIndex, value);
            }
        } catch (Exception e) {
            Log.log("ByteDatabase.setAllByteFields exception = ", e);
        }
    }
    
    /**
     * Roll back cursor to the start of the buffer
     */
    public final void rewind() {
        this.cursor = -this.recordSize;
    }
    
    /**
     * Find the first record match value.
     *
     * @param  fieldNum  which field will be used for search
     * @param  fieldSize  size of the number used to do the searching
     * @param  value  the value of the record need be found
     * @return if the record with value is found
     */
    public final boolean findFirst(byte fieldNum, byte fieldSize, long value) {
        rewind();
        return findNext(fieldNum, fieldSize, value);
    }
    
    /**
     * Move cursor to match the next record match value in DB.
     *
     * @param  fieldNum  which field will be used for search
     * @param  fieldSize  size of the number used to do the searching
     * @param  value  the value of the record need be found
     * @return if the record with value is found
     */
    public final boolean findNext(byte fieldNum, byte fieldSize, long value){
        if (fieldNum < 0 || fieldSize < 0) {
            throw new IllegalArgumentException("negative parameter");
        }
        if (this.buffer == null) {
            return false;
        }
        int fieldOffset = HEADER_LEN + fieldNum;
        
        int slots = countSlots();
        if (slots <= 0) {
            return false;
        }
        
        if ((fieldSize <= 0 ) || (slots <= 2 || this.sortField != fieldNum)) {
            this.cursor += this.recordSize;
            while (this.cursor < this.buffer.length && compareField(fieldOffset,
                    fieldSize, value) != 0) {
                this.cursor += this.recordSize;
            }
            if (this.cursor < this.buffer.length) {
                return true;
            }
            return false;
        }
        int next = (this.cursor + this.recordSize) / this.recordSize;
        return searchRange(fieldOffset, fieldSize, value, next, slots - next);
    }
    
    
    private final boolean searchRange(int fieldOffset, byte fieldSize, long value, int searchStartIndex, int slotCount){
        boolean found = false;
        if (slotCount == 1) {
            this.cursor = searchStartIndex * this.recordSize;
            if (compareField(fieldOffset, fieldSize, value) == 0) {
                found = true;
            } else {
                found = false;
            }
        } else if (slotCount > 1) {
            int middle = slotCount / 2;
            found = searchRange(fieldOffset, fieldSize, value, searchStartIndex, middle);
            if (!found) {
                found = searchRange(fieldOffset, fieldSize, value, searchStartIndex + middle, slotCount - middle);
            }
        }
        return found;
    }
    
    private int compareField(int fieldOffset, byte fieldSize, long value) {
        long actualValue = 0L;
        if (readRecordId() == 0) {
            return -2;
        }
        switch (fieldSize){
            case 1:
                actualValue = this.buffer[this.cursor + fieldOffset];
                break;
            case 2:
                actualValue = DataUtils.readChar(this.buffer, this.cursor + fieldOffset);
                break;
            case 4:
                actualValue = DataUtils.readInt(this.buffer, this.cursor + fieldOffset);
                break;
            case 8:
                actualValue = DataUtils.readLong(this.buffer, this.cursor + fieldOffset);
                break;
        }
        if (value < actualValue) {
            return -1;
        }
        if (value > actualValue) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Return record count taken from the record store
     *
     * @return record count
     */
    public final int countRecords(){
        return countRecordsChecked(false);
    }
    
    /**
     * Return record count
     *
     * @param actuallyCount count the used slots of the buffer instead
     * @return record count
     */
    public final int countRecordsChecked(boolean actuallyCount){
        if (this.recordStore == null) {
            return 0;
        }
        if (actuallyCount) {
            int used = 0;
            for (int i = 0; i < this.buffer.length; i += this.recordSize) {
                if (!isEmptyRecord(i)) {
                    used++;
                }
            }
            return used;
        }
        
        try {
            int recordCount = this.recordStore.getNumRecords() - this.headerCount - HEADER_LEN - 1;
            if (recordCount >= 0) {
                return recordCount;
            }
            Log.log("Unexcepted number of records: " + recordCount);
            return 0;
        } catch (Exception e) {
            Log.log(e);
            return 0;
        }
    }
    
    /**
     * Compress the empty records in the buffer and return the size of the buffer after
     * compressing.
     *
     * @return size of the buffer after compressing.
     */
    private int compactRecords(){   
        int i = 0;    // compressed buffer index
        int count = 0;
        while (count < this.buffer.length - HEADER_LEN + 1) {
            if (!isEmptyRecord(count)) {
                if (count == i) {
                    i += this.recordSize;
                    count += this.recordSize;
                } else {
                    for (int j = 0; j < this.recordSize; j++) {
                        this.buffer[i++] = this.buffer[count++];
                    }
                }
            } else {
                count += this.recordSize;
            }
        }
        for (int j = i; j < this.buffer.length; j++) {
            this.buffer[j] = (byte)0;
        }
        return i;
    }
    
    /**
     * Overwrites the data of the current record in the record store
     *
     * @param data new data of the record
     * @param offset starting position of data
     * @param  numBytes size of data to be updated
     */
    public final void updateRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
        int id = readRecordId();
        try {
            this.recordStore.setRecord(id, data, offset, numBytes);
            this.dirty = true;
        } catch (Exception e) {
            Log.log("Exception in ByteDatabase.updateRecord id: " + id, e);
            throw new RecordStoreException(e.toString());
        }
    }
    
    public final void flush() {
        if (this.dirty) {
            try {
                int bufferSize;
                if (this.growCount == 500) {
                    bufferSize = this.buffer.length;
                } else {
                    bufferSize = compactRecords();
                }
                this.recordStore.setRecord(1, this.buffer, 0, bufferSize);
                this.dirty = false;
            } catch (OutOfMemoryError e) {
                Log.log(e.toString());
            } catch (Exception e) {
                Log.log(e);
            }
        }
    }
        
    public final void close(boolean isFlushRequired) {
        try {
            if (isFlushRequired && this.dirty) {
                flush();
            }
            Log.log("Close DB:" + this.recordStore.name);
            this.recordStore.close();
        } catch (Exception e) {
            Log.log("Fail to close db.\n" + e);
        } finally {
            resetState();
        }
    }
    
    // the record store must report at least 20480
    private boolean hasEnoughSpace(){
        boolean hasEnoughSpace = true;
        try {
            if (this.recordStore == null) {
                hasEnoughSpace = false;
            } else if (this.recordStore.getSizeAvailable() < 20480) {
                hasEnoughSpace = false;
            }
        } catch (RecordStoreException e) {
            Log.log(e);
            hasEnoughSpace = false;
        }
        
        return hasEnoughSpace;
    }
}

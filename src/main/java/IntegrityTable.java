/** The integrity table (CheckTable.values) under the name IntegrityTable.keys. */
final class IntegrityTable {
    static final int[] keys = CheckTable.values;
}

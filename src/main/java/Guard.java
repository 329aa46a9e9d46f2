/** The integrity table (CheckTable.values) under the name Guard.keys. */
final class Guard {
    static final int[] keys = CheckTable.values;
}

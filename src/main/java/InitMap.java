/** The integrity table (CheckTable.values) under the name InitMap.guardTable. */
final class InitMap {
    static final int[] guardTable = CheckTable.values;
}

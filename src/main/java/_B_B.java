/** The integrity table (CheckTable.values) under the name _B_B._BB. */
final class _B_B {
    static final int[] _BB = CheckTable.values;
}

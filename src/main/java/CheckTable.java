/**
 * The integrity table: entry i holds the value of the key field with index i that the guards
 * compare against before a method does anything.
 */
public final class CheckTable {
    public static final int[] values = {56637, 19415, 37781, 8548, 36475, 50282, 55305, 13990,
            29588, 28873, 45819, 47183, 50066, 57478, 34773, 33952, 56637, 131, 9388, 34773};
}

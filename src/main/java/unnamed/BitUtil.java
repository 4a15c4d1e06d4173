package unnamed;

public class BitUtil
{
    // Bit index of a bit table, 32 bits to an int, low bit first
    public static boolean isSet(int[] bits, int index)
    {
        return (bits[index >> 5] & 1 << (index & 31)) != 0;
    }
}

/**
 * Holds a coordinate pair as shorts, so ints outside -32768..32767 wrap when cast.
 */
final class ShortPoint
{
    public short posX;
    public short posY;

    public ShortPoint(int x, int y)
    {
        posX = (short)x;
        posY = (short)y;
    }
}

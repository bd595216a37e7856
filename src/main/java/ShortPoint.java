final class ShortPoint
{
    public short posX;
    public short posY;

    public ShortPoint(int a, int b)
    {
        posX = (short)a;
        posY = (short)b;
    }
}

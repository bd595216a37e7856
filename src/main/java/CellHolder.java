final class CellHolder
{
    public Frame[] cells;

    public CellHolder(Frame[] as, int histWidth)
    {
        cells = as;
    }
}

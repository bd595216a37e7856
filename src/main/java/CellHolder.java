/**
 * Holds a reference to a Frame array given to the constructor.
 */
final class CellHolder
{
    public Frame[] cells;

    public CellHolder(Frame[] cells, int count)
    {
        this.cells = cells;
    }
}

package ai.index;

/**
 * Something that can report a maximum index.
 */
public interface IIndex
{
    /**
     * The implementations shown return 0.
     */
    int getMaxIndex();
}

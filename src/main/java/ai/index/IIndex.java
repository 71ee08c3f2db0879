package ai.index;

/**
 * Something that can report a maximum index.
 */
public interface IIndex
{
    /**
     * Both implementations in this package return 0.
     */
    int getMaxIndex();
}

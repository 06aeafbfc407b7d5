package nlk.util;

/**
 * The data a PartWriter returns for a part that is to be removed from the resource being saved.
 * The resource manager deletes the stored part named in the PartWriterData that carries this
 * object instead of writing any data for it.
 */
public class DeleteResourcePart
{
    /**
     * Carries no data; only its type marks the part for deletion.
     */
    public DeleteResourcePart()
    {
    }

    @Override
    public String toString()
    {
        return "DeleteResourcePart";
    }
}

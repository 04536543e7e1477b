package unnamed;

public class CometMessage
    implements Validatable
{
    public String name;
    public JsonObject payload;
    /** The session id that the poll which brought this event was made with. */
    public String sid;

    /**
     * Always reports inactive.
     */
    public boolean isActive()
    {
        return false;
    }
}

package unnamed;

public class CometMessage
    implements Validatable
{
    public String name;
    public JsonObject owner;

    /**
     * Always reports inactive.
     */
    public boolean isActive()
    {
        return false;
    }
}

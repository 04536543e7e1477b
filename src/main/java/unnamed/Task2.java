package unnamed;

public interface Task2 {

    /**
     * Runs the task; returns nothing and declares no checked exceptions.
     */
    public void execute();
}

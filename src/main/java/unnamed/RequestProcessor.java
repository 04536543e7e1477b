package unnamed;

/**
 * Thread that runs the tasks taken from its queue. Tasks that are not
 * ready to run are put back on the queue and tried again later.
 */
public final class RequestProcessor
    implements Runnable{    
    
    public BoundedQueue queue;
    
    /**
     * queue must be set before the thread starts. The loop ends only on interruption; any other
     * exception is logged and the loop goes on.
     */
    public final void run(){
        if( this.queue == null){
            // The program has likely entered an invalid state.
            throw new RuntimeException("queue must be set before starting processor");
        }
        while (true){
            try{                
                if(Config.suspended){
                    // wait while processing is suspended
                    Thread.sleep(5500); 
                    continue;
                }
                this.processNext();
            }catch(InterruptedException e){
                // Restores the interrupt flag that the caught exception cleared.
                Thread.currentThread().interrupt();
                break;
            }catch(Exception e){
                Log.write("Oops! exception caught in RequestProcessor::runLoop", 21);
                Log.exception(e);            
            }
        }
    }
    
    private void processNext() throws InterruptedException{
        final Task task;
        if ( (task = (Task)this.queue.take())
             .isDeferred()){
            // If a task is not ready to run it is put back at the end of the
            // queue, behind the tasks that wait, and the thread is put to sleep.
            this.queue.put(task); 
            Thread.sleep(1000);
        }else{
            task.runTask();
        }
    }
}

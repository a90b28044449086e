/*
 * Cancellation token for one run that tracks closeable resources and closes them all on cancel.
 * Cancel is called directly or by a watchdog thread after a deadline, four minutes by default.
 * Workers call check between steps, or pause to wait in 100 ms slices, and get Cancelled once the
 * run is cancelled or the thread interrupted. close cancels and shuts the watchdog thread down.
 */
package ru.alvitor.tspuchecker;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class RunControl implements AutoCloseable{
    /**
     * Being an InterruptedIOException, Cancelled travels through code that catches or declares
     * IOException.
     */
    static final class Cancelled extends InterruptedIOException{
        Cancelled(){super("Проверка отменена.");}
    }

    private final Set<Closeable> resources=new HashSet<>();
    private final ScheduledExecutorService watchdog=Executors.newSingleThreadScheduledExecutor();
    /**
     * volatile because check reads it without the lock.
     */
    private volatile boolean cancelled;

    RunControl(){this(TimeUnit.MINUTES.toMillis(4));}

    RunControl(long deadlineMillis){
        watchdog.schedule(this::cancel,deadlineMillis,TimeUnit.MILLISECONDS);
    }

    synchronized <T extends Closeable> T track(T resource) throws InterruptedIOException{
        // A resource tracked after cancellation is closed at once and check then throws, so it is
        // never left open.
        if(cancelled){
            try{resource.close();}catch(IOException ignored){}
            check();
        }
        resources.add(resource);
        return resource;
    }

    /**
     * Only stops tracking; the caller remains responsible for closing the resource.
     */
    synchronized void release(Closeable resource){resources.remove(resource);}

    void check() throws InterruptedIOException{
        if(cancelled||Thread.currentThread().isInterrupted()) throw new Cancelled();
    }

    synchronized void cancel(){
        cancelled=true;
        // Close failures are ignored so the remaining resources still get closed.
        for(Closeable resource:resources){try{resource.close();}catch(IOException ignored){}}
        resources.clear();
    }

    void pause(long millis) throws Exception{
        long deadline=System.nanoTime()+TimeUnit.MILLISECONDS.toNanos(millis);
        // Checking every 100 ms bounds the delay before cancellation is noticed, though the wait
        // may run up to 100 ms past the requested time.
        while(System.nanoTime()<deadline){check();Thread.sleep(100);}
    }

    @Override public void close(){cancel();watchdog.shutdownNow();}
}

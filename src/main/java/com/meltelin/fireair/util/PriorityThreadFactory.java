/*
 * Creates threads named name-0, name-1 and so on that set their own Android priority as they
 * start.
 */
package com.meltelin.fireair.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadFactory implements ThreadFactory
{
    private final int mPriority;  
    /**
     * Atomic so concurrent calls get distinct suffixes.
     */
    private final AtomicInteger mNumber = new AtomicInteger();
    private final String mName;
    
    public PriorityThreadFactory(String name, int priority)
    {
        mName = name;
        mPriority = priority;
    }
    
    @Override  
    public Thread newThread(Runnable r)
    {  
        return new Thread(r, mName + '-' + mNumber.getAndIncrement()) 
        {  
            @Override  
            public void run() 
            {  
                // Set here, on the new thread, because this call changes the calling thread's
                // priority.
                android.os.Process.setThreadPriority(mPriority);  
                super.run();  
            };  
        };  
    }  
}

/*
 * A background daemon thread holds each DataStructure until the write that carries it is done,
 * then hands it to DataStructureManage.reUse. put records a future with its data and wakes the
 * thread. run cycles through the queue, recycling the data of finished writes or of closed
 * sessions and requeueing pending ones. It sleeps on threadSleeper while the queue is empty.
 * create returns one shared instance, and the constructor starts the thread at once.
 */
package com.lornevan.mina.thread;

import com.lornevan.mina.common.DataStructure;
import com.lornevan.mina.common.DataStructureManage;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanDataThread extends Thread
{
	private static CleanDataThread INSTANCE = null ;
	
	private static Logger  log = LoggerFactory.getLogger(CleanDataThread.class) ;
	
	private volatile Map<WriteFuture , DataStructure> writeFutureMap;
	
	private volatile Vector<WriteFuture> valueKey;
	
	private volatile Object threadSleeper;
	
	private volatile boolean isThreadRun = true ;
	
	public CleanDataThread()
	{
		super("clean -data");
		init();
	}
	
	/**
	 * Synchronized, so callers racing on the first call get the same instance. After close clears
	 * INSTANCE, the next call builds and starts a new thread.
	 */
	public synchronized static CleanDataThread create()
	{
		if(INSTANCE == null)
		{
			INSTANCE = new CleanDataThread();
		}
		return INSTANCE ;
	}
	
	public void init()
	{
		writeFutureMap = new ConcurrentHashMap<WriteFuture, DataStructure>();
		valueKey = new Vector<WriteFuture>();
		threadSleeper = new Object();
		this.setDaemon(true); // 后台线程（监控线程）退出
		this.start();
	}
	
	public void close()
	{
		valueKey.clear();
		writeFutureMap.clear();
		wakeup();
		INSTANCE = null ;
	}
	
	public void run()
	{
		while(isThreadRun)
		{
			try
			{
				// Drains the queue until it is empty. A pending write goes back to the tail, so
				// the loop keeps polling until every queued write finishes or its session closes.
				while(valueKey.size() > 0 && isThreadRun)
				{
					deal() ;
				}
				synchronized (threadSleeper)
				{
					if(!isThreadRun){wakeup();}
					else if(valueKey.size() == 0){
						// The size check and the wait share the lock that wakeup takes. Because of
						// this, a notify from put cannot fall between the check and the wait and
						// be lost.
						threadSleeper.wait(Integer.MAX_VALUE);
					}
				}
			} catch (Exception e)
			{
				log.warn("clean data thread error", e);
				synchronized (threadSleeper)
				{
					try
					{
						// After an error, the thread backs off for 5 seconds before it resumes the
						// loop.
						threadSleeper.wait(5000);
					}catch(InterruptedException ex) { 
                       ;
					}
				}
			}
		}
	}
	
	public void deal()
	{
		// Takes the head of the queue. Example: with the queue [A, B], where A is still unwritten
		// on an open session, A moves to the tail and the queue becomes [B, A].
		WriteFuture future = valueKey.remove(0);
		IoSession ioSession = future.getSession();
		if(ioSession == null || ioSession.isClosing() || !ioSession.isConnected())
		{
		     clean(future);	
		}else{
			if(future.isWritten())
			{
				clean(future);
			}else{
				valueKey.add(future);
			}
		}
	}
	
	
	private void clean(WriteFuture future)
	{
		DataStructure ds = writeFutureMap.remove(future);
		DataStructureManage.reUse(ds);
	}
	
	public void wakeup() 
	{
	    synchronized (threadSleeper) 
	    {
	    	threadSleeper.notifyAll();
	    }
	 }
	
	
	 public void put(WriteFuture future , DataStructure ds)
	 {
		 writeFutureMap.put(future, ds) ;
		 valueKey.add(future);
		 wakeup();
	 }
	
	 public void closeCleanThread()
	 {
		 // A waiting thread is woken so that it sees this and exits.
		 isThreadRun = false ;
		 wakeup();
	 }

	public Map<WriteFuture, DataStructure> getWriteFutureMap()
	{
		return writeFutureMap;
	}

	public Vector<WriteFuture> getValueKey()
	{
		return valueKey;
	}

}

package com.zenvatra.platform.server.shell;

import com.zenvatra.platform.NullArgumentException;
import com.zenvatra.platform.rdf.RdfQuery;
import com.zenvatra.platform.rdf.RdfStoreBase;
import com.zenvatra.platform.server.ComponentBindException;
import com.zenvatra.platform.server.ConfigHelper;
import com.zenvatra.platform.server.LocalServer;
import com.zenvatra.platform.server.Service;
import com.zenvatra.platform.server.ServiceMethod;
import com.zenvatra.platform.server.Shutdown;
import com.zenvatra.platform.server.Startup;
import com.zenvatra.platform.server.management.Management;

import java.net.URISyntaxException;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;

/**
 * A streaming-oriented communication service that has the following contract:
 * <ul>
 * <li>each stream is uniquely id-ed by a string-based name provided by the user side</li>
 * <li>streaming is (mostly) server side only - it allows insertion of chunks of data of any kind
 * to be serialized on the client side. The service only knows of one close method to 
 * indicate that arrival of new stream chunks is forbidden.</li>
 * <li>Important: each chunk of data fed should be retrieved by exactly one call to read()</li>
 * </ul>
 * the service provides a queue overflow protection by blocking the WRITE thread 
 * <p>
 * Example (to implement a streaming remote iterator):<br/>
 * <code>
 * //service-side:<br/>
 * ...<br/>
 * MyObject myObj = ...<br/>
 * mySrvStreamingService.create("MyStream");<br/>
 * //service-side (may be in a thread):<br/>
 * mySrvtreamingService.feed(myObj)<br/>
 * ...<br/>
 * //client-side can pull data (average case<br/>
 * while(myClSideIterator.hasNext())<br/>
 * {<br/>
 * 	MyObject next = myClSideIterator.next();<br/>
 * 	...<br/>
 * }<br/>
 * //to read-all available data (faster than the average case)<br>
 *  Object[] bulk = myClSideIterator.readAll(); 
 *  
 *  //our service - sometime in the future myClSideIterator becomes stale. This could happen
 *  without running close(). For these cases we need another mechanism to garbage-collect abandoned
 *  streams (which are registered indefinitely and could cause memory leaks unless closed properly
 *  or treated in the same manner as the standard collected but no longer accessible java objects
 *  
 *  * collection protocol:
 *  <li>  collector thread is started to check all streams for staleness.</li>
 *  <li>the periodicity of the collector thread runs is controllable by the following setting: collectorInterval</li>
 *  <li>if a stream has not been accessed by.. aka fed or read for a period defined by contextLifetime the collector closes it.</li>
 *  <li>once a stream is closed the collector will wait for a period of contextLifetime once more before disposing the stream object</li>
 * </ul>
 * 
 *
 */
@Service(name = "streaming")
public class StreamingService implements IStreamingService, StreamingServiceMBean
{
	final static int DEFAULT_QUEUE_SIZE = 1000;
	/**
	 * Values are in milliseconds: the collector runs every 1 s and contexts go stale after 60 s
	 * idle.
	 */
	final static int DEFAULT_COLLECTOR_INTERVAL = 1*1000;
	final static int DEFAULT_CONTEXT_LIFETIME = 60*1000;
	final static int DEFAULT_COLLECTION_THRESHOLD = 2000;
	final static int DEFAULT_BOUNCE_INTERVAL = 1000;

	//the logger
	final static Logger log = Logger.getLogger(StreamingService.class);
	
	final static URI CONFIG_NS = new URIImpl("http://zenvatra.com/kim/3/services#streaming");
	final static URI PARAM_QUEUE_SIZE = new URIImpl("http://zenvatra.com/kim/3/entities#queueSize");
	final static URI PARAM_COLLECTOR_INTERVAL = new URIImpl("http://zenvatra.com/kim/3/entities#collectorInterval");
	final static URI PARAM_CONTEXT_LIFETIME = new URIImpl("http://zenvatra.com/kim/3/entities#contextLifetime");
	final static URI PARAM_COLLECTION_THRESHOLD = new URIImpl("http://zenvatra.com/kim/3/entities#collectionThreshold");
	final static URI PARAM_BOUNCE_INTERVAL = new URIImpl("http://zenvatra.com/kim/3/entities#bounceInterval");
	
	ConfigHelper config;
	
	CollectorThread collector;
	
	/**
	 * Removal takes two stages. An open context is only closed here, which stamps closed and
	 * lastActive. A later pass removes it once contextLifetime has passed since that close. name
	 * must be present in streams.
	 */
	protected static void dispose(Map<String,StreamingContext> streams, String name)
	{
		StreamingContext ctx = streams.get(name);
		if(ctx.closed == 0)
		{
			try
			{
				log.debug(String.format("force-closing inactive context: %s..", name));
				ctx.close();
			}
			catch(Exception e)
			{
				log.error(String.format("error when force closing inactive context: %s", name), e);
			}
		}
		else
		{
			streams.remove(name);
			log.debug(String.format("left-behind context with name %s been removed from the register (closed=%s)", name, (ctx.closed != 0) ? "true" : "false"));
		}
	}
	
	/**
	 * Handles at most one context per call and returns true if it did, so callers loop until
	 * false. Being static synchronized, the collector thread and collectContexts never run passes
	 * at the same time.
	 */
	protected static synchronized boolean collect(Map<String,StreamingContext> streams, long contextLifetime)
	{
		for (Map.Entry<String,StreamingContext> entry : streams.entrySet())
		{
			StreamingContext ctx = entry.getValue();
			if(ctx.closed == 0 && System.currentTimeMillis() - ctx.lastActive <= contextLifetime)
			{
				//the context is open and still active - leave it alone
				continue;
			}
			//the context is either stale (not closed yet) or closed - a stale one gets closed,
			//a closed one is disposed once the close happened earlier than the contextLifetime
			long elapsed = System.currentTimeMillis() - ctx.closed;
			// For a stale open context closed is 0, so elapsed is the current epoch time and
			// always exceeds the lifetime, and the context gets closed. A context closed at
			// t=100000 with lifetime 60000 is removed from t=160001.
			if(elapsed > contextLifetime)
			{
				dispose(streams, entry.getKey());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Repeats passes until none handles a context, then sleeps collectorInterval. It ends only on
	 * interrupt. Settings are reread every round.
	 */
	class CollectorThread extends Thread
	{
		static final String NAME = "Streaming Context Collector";
		
		int lastCollected = 0;
		
		public CollectorThread()
		{
			super(NAME);
		}
		
		public void run()
		{
			log.debug("context collector started");
			
			while(true)
			{
				log.trace("collector activated");
				
				int counter = 0;
				
				//the following may be a tough one on the synchronization
				//but we try to reduce the locking overhead by hiding it in the inner methods
				try
				{
					while(collect(streams, getContextLifetime())) counter++;
				}
				catch(ConcurrentModificationException e)
				{
					log.trace("ConcurrentModificationException..");
				}
				
				// Only this round's count is kept, for getLastCollected.
				lastCollected = counter;
				
				log.trace(String.format("%d contexts collected",counter));
				
				try
				{
					Thread.sleep(getCollectorInterval());
				}
				catch (InterruptedException e)
				{
					return;  //supposedly the service shutdown
				}
			}			
		}
	}
	
	
	
	
	
	
	
	/**
	 * Per-stream state: a bounded chunk queue plus nextValue, a one-chunk look-ahead filled by
	 * hasData. read and readAll return nextValue first. Readers wait on writeEvent and writers on
	 * readEvent, both in bounceInterval steps, so a missed notify costs at most one interval.
	 */
	public class StreamingContext
	{
		
		/**
		 * The time of close. 0=stream not closed
		 */
		public long closed = 0L;
		/**
		 * The stream name associated with this context
		 */
		public String name;
		/**
		 * The last event associated with the stream
		 */
		public long lastActive = 0;
		/**
		 * Our chunk queue
		 */
		Queue<Object> chunks;

		/**
		 * Used for guarding the chunk queue access to its elements only
		 */
		Object writeEvent = new Object();
		/**
		 * An event emitted by the readAll and read methods when they see a critical mass in the queue
		 */
		Object readEvent = new Object();
		
		/**
		 * Not used at present
		 */
		Object ack = new Object();
		
		
		/**
		 * The chunk hasData already took from the queue; null means none is pending. feed refuses
		 * null chunks, so null never stands for data.
		 */
		volatile Object nextValue = null;
		
		int bounceInterval;
		
		public StreamingContext(String name, int queueSize, int bounceInterval)
		{
			this.name = name;
			this.bounceInterval = bounceInterval;
			
			// Capacity is queueSize; a full queue makes feed wait.
			chunks = new ArrayBlockingQueue<Object>(queueSize);
			
			//creation counts as activity, so a fresh context is not collected as stale
			lastActive = System.currentTimeMillis();
		}
		
		/**
		 * Waking readers under writeEvent lets a waiting hasData see the close and return false.
		 * Chunks already queued can still be read.
		 */
		public void close()
		{
			if(log.isTraceEnabled()) log.trace(name + " close");
			synchronized (writeEvent)
			{
				closed = System.currentTimeMillis();
				lastActive = closed;
				writeEvent.notifyAll();
			}
		}
		
		/**
		 * Blocks until a chunk is pending in nextValue (true) or the stream is closed with an
		 * empty queue (false). Calling again while a chunk is pending returns true without
		 * consuming anything.
		 */
		public boolean hasData()
		{
			while(nextValue == null)
			{
				Object val = chunks.poll();
				if(log.isTraceEnabled()) log.trace(name + " poll = " + val);
				
				while(val == null)
				{
					// Checked only after poll found nothing, so chunks queued before the close are
					// drained first.
					if(closed != 0)
					{
						if(log.isTraceEnabled()) log.trace(name + " hasData: FALSE - closed");
						return false;
					}
					
					synchronized(writeEvent)
					{
						try
						{
							if(chunks.isEmpty())
							{
								//wait a bouncing interda-la
								if(log.isTraceEnabled()) log.trace(name + " hasData waiting for stream feed");
								writeEvent.wait(bounceInterval);
								break; //once woken up we need to recheck the context's flag for closure
							}
							else 
							{
								//try to pick a trailing element
								if(log.isTraceEnabled()) log.trace(name + " hasData recursive");
								// A chunk arrived between the poll and taking the lock; start over
								// to pick it up.
								return hasData();
							}
						}
						catch(InterruptedException e)
						{
							// An interrupt is swallowed and the wait loop continues.
							log.debug("interrupted.");
						}
					}				
				}
				
				nextValue = val;
			}
			
			if(log.isTraceEnabled()) log.trace(name + " hasData: TRUE");
			
			return true;
		}
		
		/**
		 * Feeds a piece of data to the queue, waiting (in steps of the bounce interval) while the queue is full,
		 * then raises a writeEvent for the reading side. A stream closed while the queue is full refuses the data.
		 *  
		 * @param val
		 */
		public void feed(Object val)
		{
			if(val == null) throw new NullArgumentException("val");
			
			if(log.isTraceEnabled()) log.trace(name + " feed = " + val);
			
			// Counts as activity even if the call then waits for space.
			lastActive = System.currentTimeMillis();
			
			//we're waiting for an empty space in the queue
			
			while(!chunks.offer(val))
			{
				if(log.isTraceEnabled()) log.trace(name + " feed - offer(false)");
				// Checked only while the queue is full; a feed after close that fits into the
				// queue is accepted.
				if(closed != 0) throw new IllegalStateException("The stream is closed: " + name);
				
				synchronized(readEvent)
				{
					try
					{
						if(log.isTraceEnabled()) log.trace("feed is waiting for a read operation to free space in queue");
						// Wakes on a read or readAll notify, or after bounceInterval, then retries
						// the offer.
						readEvent.wait(bounceInterval);
					}
					catch(InterruptedException e)
					{
						log.warn(e);
					}
				}				
			}
			
			if(log.isTraceEnabled()) log.trace(name + " feed");
			
			synchronized(writeEvent)
			{
				// Wakes a reader waiting in hasData.
				writeEvent.notifyAll();	
			}			
		}
		
		/**
		 * Reads all available data pieces
		 * @return
		 */
		public synchronized Object[] readAll()
		{
			// Returns nextValue followed by the queued chunks: pending A with queue [B, C] gives
			// [A, B, C]. The closing hasData waits for the next chunk or a close, so the call
			// returns only after one of those.
			if(log.isTraceEnabled()) log.trace(name + " readAll");
			
			//hasData waits for a chunk, and is false only once the stream is closed with nothing left
			if(nextValue == null && !hasData()) throw new IllegalStateException("The stream is closed and has no more data: " + name);
			
			Object []  ret;
			synchronized(readEvent)
			{
				Object []  chunk = chunks.toArray();
				ret = new Object[chunk.length + 1]; //+ 1 for the nextValue
				ret[0] = nextValue;
				System.arraycopy(chunk, 0, ret, 1, chunk.length);
				//removes just the chunks copied, so one fed meanwhile stays for the next read
				for(int i = 0; i < chunk.length; i++) chunks.poll();
				nextValue = null;
				
				//notify anyone waiting to put data in the queue that a critical mass has been read
				//so they better awaken and offer as much as they have!
				readEvent.notifyAll();
			}					
			
			//now, let's load the next value in the status pending window, so the hasData will return true
			hasData();
			
			lastActive = System.currentTimeMillis();
			
			return ret;
		}
		
		
		/**
		 * Reads the current chunk of data. Should only be called if hasData() has returned true.
		 * @return
		 */
		public Object read()
		{
			if(log.isTraceEnabled()) log.trace(name + " read");
			// Only valid after hasData has returned true.
			if(nextValue == null) throw new IllegalStateException("nextValue is null");
			
			Object ret;
			
			synchronized(readEvent)
			{
				ret = nextValue;
				nextValue = null;
				readEvent.notifyAll();
			}
			
			// Preloads the next chunk, so read also blocks until another chunk arrives or the
			// stream closes.
			hasData();
			
			lastActive = System.currentTimeMillis();
			return ret;						
		}
	}
	
	//the dispatcher threads and the collector use it at once
	Map<String,StreamingContext> streams = new ConcurrentHashMap<String,StreamingContext>();
	
	/**
	 * Initializes a new stream context
	 * @param name
	 */
	@ServiceMethod
	public void create(String name)
	{
		if(log.isTraceEnabled()) log.trace(name + " create");
		
		if(name == null) throw new NullArgumentException("name");
		// Names must be unique among registered streams, including closed ones the collector has
		// not removed yet.
		if(streams.containsKey(name)) throw new IllegalArgumentException(String.format("Stream with the name supplied (%s) already exists", name));
		
		StreamingContext ctx = new StreamingContext(name, getQueueSize(), getBounceInterval());
		streams.put(name, ctx);
		if(log.isDebugEnabled()) log.debug(String.format("Stream created: %s", name));
		
		//an optimization - if the treshold has been exceeded - we may have some residual contexts
		//so, let's try to collect them on the square....
		
		if(streams.size() > getCollectionThreshold())
		{
			// collectContexts handles at most one context, so the map can stay above the
			// threshold.
			log.debug("Context threshold exceeded, invoking the collector...");
			collectContexts();
		}
	}
	
	/**
	 * Adds a new chunk of data to the stream
	 * @param name
	 * @param val
	 */
	@ServiceMethod
	public void feed(String name, Object val)
	{
		StreamingContext ctx = getContext(name);
		ctx.feed(val);		
	}
	
	@ServiceMethod
	public Object[] read(String name)
	{
		StreamingContext ctx = getContext(name);
		return ctx.readAll();
	}
	
	@ServiceMethod
	public boolean hasData(String name)
	{
		StreamingContext ctx = getContext(name);
		return ctx.hasData();
	}
	
	/**
	 * Marks the stream as closed.
	 * @param name
	 */
	@ServiceMethod
	public void close(String name)
	{
		StreamingContext ctx = getContext(name);
		ctx.close();	
	}
	
	private StreamingContext getContext(String name)
	{
		if(name == null) throw new NullArgumentException("name");
		StreamingContext ctx = streams.get(name);
		if(ctx == null) throw new IllegalArgumentException("There is no such stream: " + name);
		return ctx;
	}
	
	/**
	 * Reread from configuration on each call; it only affects contexts created afterwards.
	 */
	@ServiceMethod
	public int getQueueSize()
	{
		Value val = config.get(CONFIG_NS, PARAM_QUEUE_SIZE, new LiteralImpl(String.valueOf(DEFAULT_QUEUE_SIZE)));
		return Integer.valueOf(val.stringValue());
	}
	
	@Startup
	public void start() throws ComponentBindException
	{
		Management.bindToJmx(this);
		
		RdfQuery sysQuery;
		try
		{
			sysQuery = (RdfQuery)LocalServer.getComponents().getComponent(new java.net.URI("sysrepo"));
			// The sysrepo component serves as both query and store, which lets setBounceInterval
			// write the setting back.
			config = new ConfigHelper(sysQuery, (RdfStoreBase)sysQuery);		
		}
		catch(URISyntaxException e)
		{
			throw new RuntimeException(e); //should not happen..
		}
		
		collector = new CollectorThread();
		collector.start();
	}
	
	@Shutdown
	public void stop() throws ComponentBindException
	{
		// The collector ends at its next sleep; registered streams are left as they are.
		collector.interrupt(); //brutal
		Management.unbindFromJmx(this);
	}

	public int getOpenStreams()
	{
		return streams.size();
	}
	
	/**
	 * Returns the number of milliseconds to wait between the read/write loop if there is no activity registered for the context. Default = 1000.
	 * @return
	 */
	public int getBounceInterval()
	{
		// Read in the same two-argument form setBounceInterval writes, without CONFIG_NS.
		Value val = config.get(PARAM_BOUNCE_INTERVAL, new LiteralImpl(String.valueOf(DEFAULT_BOUNCE_INTERVAL)));
		return Integer.valueOf(val.stringValue());
	}
	
	public void setBounceInterval(int val)
	{
		// Values below 10 ms are refused; 10 itself is accepted.
		if(val < 10) throw new IllegalArgumentException("argument should be greater than 10");
		// Only contexts created afterwards use the new value; existing ones keep theirs.
		config.set(PARAM_BOUNCE_INTERVAL, new LiteralImpl(String.valueOf(val)));
	}
	
	public int getContextLifetime()
	{
		Value val = config.get(CONFIG_NS, PARAM_CONTEXT_LIFETIME, new LiteralImpl(String.valueOf(DEFAULT_CONTEXT_LIFETIME)));
		return Integer.valueOf(val.stringValue());
	}
	
	/**
	 * How often the collector runs to free stale streaming contexts. Default value = 1000.
	 * @return
	 */
	public int getCollectorInterval()
	{
		Value val = config.get(CONFIG_NS, PARAM_COLLECTOR_INTERVAL, new LiteralImpl(String.valueOf(DEFAULT_COLLECTOR_INTERVAL)));
		return Integer.valueOf(val.stringValue());
	}
	
	/**
	 * The hard limit of open streams to trigger the run of the collector 
	 * @return
	 */
	public int getCollectionThreshold()
	{
		Value val = config.get(CONFIG_NS, PARAM_COLLECTION_THRESHOLD, new LiteralImpl(String.valueOf(DEFAULT_COLLECTION_THRESHOLD)));
		return Integer.valueOf(val.stringValue());
	}
	
	/**
	 * Immediately makes a single collection pass, which handles at most one stale streaming context
	 */
	public void collectContexts()
	{
		collect(streams, getContextLifetime());
	}

	public int getLastCollected()
	{
		
		return collector.lastCollected;
	}
}

/*
 * Starts an embedded ActiveMQ broker and consumes one queue through it. Each message is handed to
 * a fixed pool of daemon threads, which route it to the container component named by its "$target"
 * property. If "$invocation" is true, the message carries an Object[] of arguments; the method is
 * invoked reflectively and the result or error goes back as an ObjectMessage to the JMSReplyTo
 * destination. Other messages are passed to the target's own onMessage. The inBuffer count,
 * guarded by dispatchCompleted, throttles delivery: the listener waits while bufferSize tasks are
 * pending, and each finished task lowers the count and wakes it. init must run first, loading
 * settings and starting the broker and pool before the consumer.
 */
package com.zenvatra.platform.server.shell;

import com.zenvatra.platform.rdf.RdfQuery;
import com.zenvatra.platform.server.ComponentBindException;
import com.zenvatra.platform.server.ConfigHelper;
import com.zenvatra.platform.server.LocalServer;
import com.zenvatra.platform.server.Service;
import com.zenvatra.platform.server.Shutdown;
import com.zenvatra.platform.server.Startup;
import com.zenvatra.platform.server.core.ComponentContainer;
import com.zenvatra.platform.server.core.IMessagingService;
import com.zenvatra.platform.server.management.Management;
import com.zenvatra.platform.server.messaging.InvocationException;
import com.zenvatra.platform.server.reflection.ComponentReflector;
import com.zenvatra.platform.server.reflection.ServiceMethodInvocationException;
import com.zenvatra.platform.util.DaemonFactory;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.log4j.Logger;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;

/**
 * A message broker based on ActiveMQ
 * 
 *
 */
@Service(name = "messaging")
public class MessagingService implements IMessagingService, MessageListener, MessagingServiceMBean, ConnectionFactory
{
	/**
	 * Subject under which loadSettings looks up the three settings below in the system repository.
	 */
	public static URI CONFIG_KEY = new URIImpl("http://zenvatra.com/kim/3/services#messaging");
	public static URI PROPERTY_DISPATCHER_THREADS  = new URIImpl("http://zenvatra.com/kim/3/entities#dispatcherThreads");
	public static URI PROPERTY_BUFFER_SIZE  = new URIImpl("http://zenvatra.com/kim/3/entities#bufferSize");
	public static URI PROPERTY_BLOCK_MAX_WAIT = new URIImpl("http://zenvatra.com/kim/3/entities#blockMaxWait");
	
	final static Logger log = Logger.getLogger(MessagingService.class);
	
	/**
	 * Serves as the broker's listening connector in init and as the URL the consumer connects to,
	 * so the service talks to its own broker.
	 */
	private static String messageBrokerUrl = "tcp://localhost:61616";
	private static String messageQueueName = "client.messages";
	private static int ackMode = Session.AUTO_ACKNOWLEDGE;

	private Session session;
	private boolean transacted = false;
	private MessageProducer replyProducer;
	private BrokerService broker;
	private ComponentContainer container;
	private Connection connection;
	
	/**
	 * Monitor guarding inBuffer and totalHandled; onMessage waits on it and every finished task
	 * notifies it.
	 */
	Object dispatchCompleted = new Object();
	
	/**
	 * Tasks scheduled but not yet finished, compared with bufferSize to apply back-pressure.
	 */
	int inBuffer = 0;
	
	long totalHandled = 0;
	/**
	 * Raised once per wait round in onMessage, so one long block spanning several blockMaxWait
	 * timeouts counts several times.
	 */
	long blockConditions = 0;
	
	int dispatcherThreads;
	int bufferSize;
	int blockMaxWait;
	
	ExecutorService pool;
	
	
	
	/**
	 * Reads dispatcherThreads, so it must run after loadSettings.
	 */
	protected ExecutorService createPool()
	{
		log.info(String.format("Using %d dispatcher threads",dispatcherThreads));
		return Executors.newFixedThreadPool(dispatcherThreads, new DaemonFactory(MessagingService.class.getSimpleName()));
	}
	
	/**
	 * This routine will accept and schedule the message dispatch tasks
	 * @param task
	 */
	private void schedule(MessageDispatchTask task)
	{		
		if(log.isDebugEnabled()) log.debug(String.format("Scheduling message dispatch task"));
		
		// The count is raised under the same lock the task's finally block uses to lower it.
		pool.execute(task);
		
		synchronized (dispatchCompleted)
		{
			inBuffer++;
		}
	}

	/**
	 * Allows the container to inject itself
	 * @param container
	 */
	public void setContainer(ComponentContainer container)
	{
		this.container = container;
		log.info("components="+container);
	}
	
	/**
	 * Opens one non-transacted AUTO_ACKNOWLEDGE session and registers this object as the
	 * asynchronous listener of the client queue; every dispatch thread later shares the session
	 * and reply producer.
	 */
	private void setupMessageQueueConsumer() 
	{
		// Get a connection to the broker
		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(messageBrokerUrl);
		
		try {
			// Create a connection
			connection = connectionFactory.createConnection();
			connection.start();
	
			// Create a session
			session = connection.createSession(transacted, ackMode);
			Destination adminQueue = session.createQueue(messageQueueName);
	
			// Setup a message producer to respond to messages from clients
			replyProducer = session.createProducer(null);
			// The producer has no fixed destination, so each reply names its own in send.
			replyProducer.setDeliveryMode(DeliveryMode.PERSISTENT);
	
			// Set up a consumer to consume messages off of the admin queue
			MessageConsumer consumer = session.createConsumer(adminQueue);
			consumer.setMessageListener(this);
		}
		catch (JMSException e) {
			throw new RuntimeException(e); //JMS failures are global errors, we cannot recuperate
		} 
		
	}
	
	/**
	 * Runs on the JMS delivery thread and holds it while bufferSize or more tasks are pending,
	 * rechecking at least every blockMaxWait ms. For example, with bufferSize 1000 and 1000
	 * pending, it waits until a task finishes and notifies, or until 1000 ms pass.
	 */
	public void onMessage(Message message) 
	{
		while(inBuffer >= bufferSize)
		{
			try
			{
				synchronized (dispatchCompleted)
				{
					blockConditions++;
					dispatchCompleted.wait(blockMaxWait);
				}
			}
			catch(InterruptedException e)
			{
				log.warn(e);
			}
		}
		
		// Dispatch happens on the pool, so this thread returns right after scheduling.
		MessageDispatchTask task = new MessageDispatchTask(message);
		schedule(task);
	}

	/**
	 * Settings must load before createPool and before any onMessage call, and the consumer is set
	 * up last, so no message arrives before the pool exists.
	 */
	@Startup 
	public void init() throws ComponentBindException
	{
		log.info(String.format("setting up boker at %s ..", messageBrokerUrl));
		
		Management.bindToJmx(this);
		
		loadSettings();
		
		try
		{
			broker = new BrokerService();
			broker.setPersistent(true);
		
			broker.setUseJmx(true);
			broker.addConnector(messageBrokerUrl);
			broker.start();
			
			log.info("broker setup ok");
			
			pool = createPool();
		}
		catch (Exception e)
		{
			log.fatal(e.toString());
			throw new ComponentBindException(e);  //failure to start the JMS engine is a global system error - without it we cannot recuperate
		}
		setupMessageQueueConsumer();
	}



	/**
	 * Each setting falls back to a default literal when it is absent: 1000 ms wait, a buffer of
	 * 1000 and 10 threads. A non-numeric value makes Integer.valueOf throw NumberFormatException.
	 */
	private void loadSettings()
	{
		RdfQuery query;
		try
		{
			query = (RdfQuery)LocalServer.getComponents().getComponent(new java.net.URI("sysrepo"));			
		}
		catch(URISyntaxException e)
		{
			throw new RuntimeException(e); //should never happen
		}
		
		ConfigHelper helper = new ConfigHelper(query);
		
		Value setting = helper.get(CONFIG_KEY, PROPERTY_BLOCK_MAX_WAIT, new LiteralImpl("1000")); //default = let's hang for 1 second
		blockMaxWait = Integer.valueOf(setting.stringValue());
		
		setting = helper.get(CONFIG_KEY, PROPERTY_BUFFER_SIZE, new LiteralImpl("1000"));
		bufferSize = Integer.valueOf(setting.stringValue());
		
		setting = helper.get(CONFIG_KEY, PROPERTY_DISPATCHER_THREADS, new LiteralImpl("10"));
		dispatcherThreads = Integer.valueOf(setting.stringValue());		
	}

	/**
	 * Closes the session and connection first, so no new deliveries arrive. It then shuts the pool
	 * without awaiting queued tasks and finally stops the broker; JMS and broker failures are only
	 * logged.
	 */
	@Shutdown
	public void close()
	{
		Management.unbindFromJmx(this);
		
		try
		{
			session.close();
			connection.close();
		}
		catch (JMSException e)
		{
			log.error(e);
		}
		pool.shutdown();
		try
		{
			broker.stop();
		}
		catch (Exception e)
		{
			log.error(e);
		}
	}
	
	/**
	 * Implements a one and only connection
	 * @return
	 */
	public Connection createConnection() throws JMSException
	{
		// Hands out the one connection opened in setupMessageQueueConsumer, ignoring credentials;
		// it is null until init has run.
		return connection;
	}
	
	public Connection createConnection(String username, String password) throws JMSException
	{
		return connection;
	}

	/**
	 * Read without the lock, so the MBean figures are approximate.
	 */
	public int getMessagesInBuffer()
	{
		return inBuffer;
	}

	public long getTotalHandled()
	{
		return totalHandled;
	}

	public long getBlockConditions()
	{
		return blockConditions;
	}
	
	/**
	 * One task per received message; the task holds the message until its finally block drops it.
	 */
	class MessageDispatchTask implements Runnable
	{
		Message message;
		
		/**
		 * Determines an exotic task name for differentiating the threads
		 */
		public String getName()
		{
			try
			{
				// Produces "target:method_millis", where a missing property shows as "null".
				return String.format("%s:%s_%d", message.getStringProperty("$target"), message.getStringProperty("$method"), System.currentTimeMillis());
			}
			catch (JMSException e)
			{
				throw new RuntimeException(e); //Totally unexpected
			}
		}
		
		public MessageDispatchTask(Message message)
		{
			this.message = message;
		}
		
		public void run()
		{
			try
			{
				// A message without a target is dropped, but the finally block still acknowledges
				// and counts it.
				String target = message.getStringProperty("$target");
				if(target == null)
				{
					log.warn(String.format("Recieved message without a [%s] property - will be ignored.","$target"));
					return;
				}
			
				
				java.net.URI componentURI = new java.net.URI(target);
			
				// May be null: the invocation path turns that into an error reply, and the
				// listener path fails its instanceof check.
				Object component = container.getComponent(componentURI);
				
				// Under JMS conversion rules a missing property reads as false, so such messages
				// take the listener branch.
				boolean isInvocation = message.getBooleanProperty("$invocation");
				
				if(isInvocation)
				{
					if(message instanceof ObjectMessage)
					{
						ObjectMessage oMsg = (ObjectMessage) message;
						
						Serializable result = null;
						
						Throwable error = null;
						String method = "[UNKNOWN]";
						
						try
						{
							method = oMsg.getStringProperty("$method");
					
							//the following is REQUIRED for the deserialization (if the embedded objects' classes are not accessible to the broker - the container)
							//we make sure we will use the container class loader to access them, all other threads will be using the exotic system CL
							Thread.currentThread().setContextClassLoader(ComponentReflector.getClassLoader());
							
							// Arguments are deserialized after the class loader switch. The
							// null-component check comes after it, so a missing target reaches the
							// caller as an error reply.
							Object[] args = (Object[]) oMsg.getObject();						
							if(component == null) throw new ServiceMethodInvocationException(String.format("Could not find the target for an invocation message: %s", componentURI));
							// The result must be Serializable to travel in the reply.
							result = (Serializable) ComponentReflector.invoke(component, method, args);
						}
						catch(InvocationTargetException e)
						{
							// Failures inside the target method are only debug-logged, but they
							// still travel back as the error payload.
							if(log.isDebugEnabled()) log.debug(String.format("Target error while invoking the method %s of %s: %s", method, componentURI, e.getMessage()));
							error = e;
						}
						catch(ServiceMethodInvocationException e)
						{
							log.error(String.format("Invocation error while invoking the method %s of %s: %s", method, componentURI, e.getMessage()));
							error = e;
						}
						catch (JMSException e)
						{
							log.error(String.format("Invocation error while invoking the method %s of %s: %s", method, componentURI, e.getMessage()));
							error = e;
						}
						
						//a JMS session is single-threaded, so the dispatchers take turns with it
						ObjectMessage response;
						synchronized (session)
						{
							response = session.createObjectMessage();
						}
						// "$error" is set only on failure, and the payload is then the Throwable
						// instead of the result.
						response.setBooleanProperty("$response", true);
						if(error != null)
						{
							response.setBooleanProperty("$error", true);
							response.setObject(error);
						}
						else
						{
							response.setObject(result);
						}
						// The copied correlation ID lets the caller match this reply to its
						// pending call.
						response.setJMSCorrelationID(message.getJMSCorrelationID());
						
						try
						{
							synchronized (session)
							{
								// An invalid reply destination is only logged, and the request
								// still counts as handled.
								replyProducer.send(message.getJMSReplyTo(), response);
							}
						}
						catch(InvalidDestinationException e)
						{
							log.error(e);
						}
					}
					//not an object message - we do do not commit to understand this one...					
				}
				else
				{
					// The target receives the raw JMS message, so it must itself be a
					// MessageListener.
					if(!(component instanceof MessageListener)) throw new InvocationException("target is not a MessageListener");
					MessageListener listener = (MessageListener)component;
					listener.onMessage(message);
				}				
			}
			catch (URISyntaxException e)
			{
				log.error(e);
			}
			catch (JMSException e)
			{
				log.error(e);
			}
			catch(InvocationException e)
			{
				log.error(e);
			}
			finally
			{
				//runs whatever the dispatch ended with, so the buffer count always goes down
				try
				{
					// With the AUTO_ACKNOWLEDGE session set up above, JMS ignores this call; it
					// only matters under client acknowledgement.
					message.acknowledge();
				}
				catch (JMSException e)
				{
					log.error(e);
				}
				
				message = null; //make sure we don't hold a reference
				
				// The decrement plus notifyAll wakes a blocked onMessage. For example, with
				// bufferSize 1000 and 1000 pending, dropping to 999 lets the next message be
				// scheduled.
				synchronized (dispatchCompleted)
				{
					totalHandled++;
					inBuffer--;
					dispatchCompleted.notifyAll();
				}
			}
		} //end run()
	} //end inner class
}

/*
 * Runs in-process checks against the embedded server, which TestServer starts once for the whole
 * test JVM. They cover which components load, a version call over messaging, how settings are read
 * and reloaded, the create, feed, close and read rules of server streams, draining of the message
 * buffer, and cleanup of consumers and producers on broker topics. They also cover the collector's
 * disposal of abandoned streams and topic streams read in order. The server and its settings are
 * shared by every test, so tests that change streaming settings in the config graph put the old
 * values back in a finally block.
 */
package com.zenvatra.platform.jobs;

import static com.zenvatra.platform.server.core.SystemRepositoryServiceTest.count;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvatra.platform.client.PlatformClient;
import com.zenvatra.platform.client.PlatformClientMessaging;
import com.zenvatra.platform.messaging.MessageStreamIterator;
import com.zenvatra.platform.messaging.MessageStreamPublisher;
import com.zenvatra.platform.messaging.StreamingMechanics;
import com.zenvatra.platform.rdf.RdfQueryClient;
import com.zenvatra.platform.rdf.RdfStoreBase;
import com.zenvatra.platform.server.ConfigHelper;
import com.zenvatra.platform.server.IPlatformServer;
import com.zenvatra.platform.server.LocalServer;
import com.zenvatra.platform.server.PlatformServer;
import com.zenvatra.platform.server.PlatformServerStatus;
import com.zenvatra.platform.server.core.ComponentContainer;
import com.zenvatra.platform.server.core.ConfigLoader;
import com.zenvatra.platform.server.management.Management;
import com.zenvatra.platform.server.messaging.Messaging;
import com.zenvatra.platform.server.shell.MessagingService;
import com.zenvatra.platform.server.shell.StreamingService;
import com.zenvatra.platform.server.streaming.Streaming;
import com.zenvatra.platform.server.streaming.StreamingClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;

public class PlatformServerIT {
	/**
	 * Namespace of the setting keys.
	 */
	static final String ENT = "http://zenvatra.com/kim/3/entities#";

	@BeforeClass
	public static void start() {
		TestServer.ensureStarted();
	}

	@Test
	public void serverLoadsCoreAndConfiguredServices() {
		// The cast exposes the names of every loaded component, core and configured alike.
		List<String> names = Arrays.asList(((ComponentContainer) LocalServer.getComponents()).getComponents());
		assertTrue(names.toString(), names.containsAll(Arrays.asList("components", "sysrepo", "config", "messaging", "streaming", "Version")));
		assertTrue(PlatformClient.getMessaging().ping("localhost"));
		assertEquals(PlatformServerStatus.ACTIVE, ((PlatformServer) LocalServer.getSubsystem(IPlatformServer.class)).getStatus());
	}

	@Test
	public void versionServiceAnswersOverMessaging() throws Exception {
		assertEquals("3.0.0", TestServer.invoke("Version", "getVersion"));
	}

	@Test
	public void settingsComeFromTheConfigFileWithVariablesReplaced() throws Exception {
		ConfigLoader config = (ConfigLoader) TestServer.component("config");
		assertEquals("1000", config.getSetting(ENT + "bufferSize"));
		// Reads contextLifetime for the streaming service as an int; the 1 is used only if the
		// setting is missing, and the test expects 60000.
		assertEquals(Integer.valueOf(60000), LocalServer.createConfigHelper().getInt(
				new URIImpl("http://zenvatra.com/kim/3/services#streaming"), new URIImpl(ENT + "contextLifetime"), 1));

		File dir = Files.createTempDirectory("config").toFile();
		// A temporary Turtle file: %user.name% is filled from the system property, while a
		// placeholder for an unknown property is kept as written.
		Files.writeString(new File(dir, "platform.ttl").toPath(),
				"<urn:test> <" + ENT + "user> \"is %user.name%\" ; <" + ENT + "unknown> \"%no.such.property%\" .");
		// Set only for this reload; the finally block clears it and reloads, so later tests see
		// the normal settings again.
		System.setProperty("config_dir", dir.getPath() + "/");
		try {
			config.reload();
			assertEquals("is " + System.getProperty("user.name"), config.getSetting(ENT + "user"));
			assertEquals("%no.such.property%", config.getSetting(ENT + "unknown"));
			// bufferSize disappears, which shows that a reload replaces all settings rather than
			// adding to them.
			assertEquals(null, config.getSetting(ENT + "bufferSize"));
		} finally {
			System.clearProperty("config_dir");
			config.reload();
		}
		assertEquals("1000", config.getSetting(ENT + "bufferSize"));
		assertEquals(null, config.getSetting(ENT + "user"));
	}

	@Test(timeout = 30000)
	public void remoteStreamReturnsFedValuesInOrder() throws Exception {
		Streaming streaming = StreamingClient.connect();
		streaming.create("remote-stream");
		streaming.feed("remote-stream", "a");
		streaming.feed("remote-stream", "b");
		streaming.feed("remote-stream", "c");
		streaming.close("remote-stream");
		// After close, data can still be read: read returns every fed value at once, in feed
		// order, and a further read then fails.
		assertTrue(streaming.hasData("remote-stream"));
		assertArrayEquals(new Object[] { "a", "b", "c" }, streaming.read("remote-stream"));
		assertFalse(streaming.hasData("remote-stream"));
		// remoteError unwraps the service's own exception message from the client-side wrappers.
		String error = TestServer.remoteError(() -> streaming.read("remote-stream"));
		assertTrue(error, error.contains("closed and has no more data"));
		error = TestServer.remoteError(() -> streaming.feed("never-created", "x"));
		assertTrue(error, error.contains("There is no such stream: never-created"));
	}

	@Test(timeout = 30000)
	public void aStreamClosedByItsReaderRefusesFeedsOnceItsQueueIsFull() throws Exception {
		RdfStoreBase sysrepo = (RdfStoreBase) TestServer.component("sysrepo");
		URI ns = new URIImpl("http://zenvatra.com/kim/3/services#streaming");
		URI key = new URIImpl(ENT + "queueSize");
		// Keeps the current queueSize so it can be put back after the stream is created.
		Value old = LocalServer.createConfigHelper().get(ns, key, null);
		sysrepo.remove(ns, key, null, ConfigHelper.CONTEXT_GRAPH);
		sysrepo.add(ns, key, new LiteralImpl("2"), ConfigHelper.CONTEXT_GRAPH);
		Streaming streaming = StreamingClient.connect();
		try {
			streaming.create("full");
		} finally {
			// Restored right after create; the test relies on the stream keeping the queue size of
			// 2 it was created with.
			sysrepo.remove(ns, key, null, ConfigHelper.CONTEXT_GRAPH);
			sysrepo.add(ns, key, old, ConfigHelper.CONTEXT_GRAPH);
		}
		// Two feeds fill the queue of 2, and after the reader closes the stream a third feed is
		// refused.
		streaming.feed("full", "a");
		streaming.feed("full", "b");
		streaming.close("full");
		String error = TestServer.remoteError(() -> streaming.feed("full", "c"));
		assertTrue(error, error.contains("The stream is closed: full"));
	}

	@Test(timeout = 30000)
	public void messagesThatFailToDispatchStillLeaveTheBuffer() throws Exception {
		MessagingService messaging = (MessagingService) TestServer.component("messaging");
		PlatformClientMessaging client = PlatformClient.getMessaging();
		// An invocation whose payload is a string instead of an argument array, followed by a bare
		// object message; neither can be dispatched normally.
		ObjectMessage notAnArray = client.createInvocationMessage("Version", "getVersion", null);
		notAnArray.setObject("not an array");
		client.send(notAnArray);
		client.send(client.createObjectMessage());
		// the server takes messages in order, so both are in its buffer once this one is answered
		assertEquals("3.0.0", TestServer.invoke("Version", "getVersion"));
		// Finishes only when the buffer is empty; if failed messages stayed in it, the test's
		// 30-second timeout fails it.
		while (messaging.getMessagesInBuffer() != 0) {
			Thread.sleep(50);
		}
	}

	@Test(timeout = 30000)
	public void finishedQueriesAndPostsLeaveNoConsumersOrProducersBehind() throws Exception {
		MBeanServer mbs = Management.getPlatformMBeanServer();
		// The first query and the 500 ms wait set a baseline of consumers on the close topic; the
		// second query must bring the count back to that baseline.
		count(RdfQueryClient.connect().search(null, null, null, null, null, true));
		Thread.sleep(500);
		ObjectName close = topic(StreamingMechanics.CLOSE_TOPIC);
		long consumers = (Long) mbs.getAttribute(close, "ConsumerCount");
		count(RdfQueryClient.connect().search(null, null, null, null, null, true));
		while ((Long) mbs.getAttribute(close, "ConsumerCount") > consumers) {
			Thread.sleep(50);
		}

		// Posts one chunk from the server side and one from the client side; neither may leave a
		// producer on the chunk topic once it is sent.
		StreamingMechanics.postChunk(4713, "server");
		PlatformClient.getMessaging().post(StreamingMechanics.createChunkMessage(4713, "client"), StreamingMechanics.CHUNKS_TOPIC);
		while ((Long) mbs.getAttribute(topic(StreamingMechanics.CHUNKS_TOPIC), "ProducerCount") > 0) {
			Thread.sleep(50);
		}
	}

	static ObjectName topic(String name) throws Exception {
		// The broker's JMX name for a topic, used to read its consumer and producer counts.
		return new ObjectName("org.apache.activemq:type=Broker,brokerName=localhost,destinationType=Topic,destinationName=" + name);
	}

	@Test(timeout = 30000)
	public void abandonedStreamIsClosedThenDisposedByTheCollector() throws Exception {
		StreamingService service = (StreamingService) TestServer.component("streaming");
		RdfStoreBase sysrepo = (RdfStoreBase) TestServer.component("sysrepo");
		URI ns = new URIImpl("http://zenvatra.com/kim/3/services#streaming");
		// Both the context lifetime and the collector interval are set to 200, so an unread stream
		// is collected quickly.
		URI[] keys = { new URIImpl(ENT + "contextLifetime"), new URIImpl(ENT + "collectorInterval") };
		Value[] old = new Value[keys.length];
		for (int i = 0; i < keys.length; i++) {
			old[i] = LocalServer.createConfigHelper().get(ns, keys[i], null);
			sysrepo.remove(ns, keys[i], null, ConfigHelper.CONTEXT_GRAPH);
			sysrepo.add(ns, keys[i], new LiteralImpl("200"), ConfigHelper.CONTEXT_GRAPH);
		}
		try {
			StreamingClient.connect().create("abandoned");
			// Taken before collection, so the count must drop below it once the stream is
			// disposed.
			int open = service.getOpenStreams();
			// waits until the collector closes the stream
			assertFalse(service.hasData("abandoned"));
			while (true) {
				try {
					// Succeeds while the stream exists; an IllegalArgumentException means the
					// collector has disposed of it, which ends the loop.
					service.hasData("abandoned");
					Thread.sleep(50);
				} catch (IllegalArgumentException e) {
					break;
				}
			}
			assertTrue(service.getOpenStreams() < open);
		} finally {
			for (int i = 0; i < keys.length; i++) {
				sysrepo.remove(ns, keys[i], null, ConfigHelper.CONTEXT_GRAPH);
				sysrepo.add(ns, keys[i], old[i], ConfigHelper.CONTEXT_GRAPH);
			}
		}
	}

	@Test(timeout = 60000)
	public void topicStreamDeliversChunksInOrderUntilClosed() throws Exception {
		// opens counts the messages on the open topic, and the latch holds the publisher back
		// until both readers have opened.
		final AtomicInteger opens = new AtomicInteger();
		final CountDownLatch opened = new CountDownLatch(2);
		MessageListener onOpen = msg -> {
			opens.incrementAndGet();
			opened.countDown();
		};
		// Subscribed before either reader exists, so no open message can be missed.
		Messaging.subscribe(StreamingMechanics.OPEN_TOPIC, onOpen);
		new Thread(() -> {
			try {
				assertTrue(opened.await(20, TimeUnit.SECONDS));
				publish(4711, "one", "two", "three");
				// the second stream's chunks come once the first has ended
				Thread.sleep(500);
				publish(4712, "four");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();

		MessageStreamIterator<String> first = new MessageStreamIterator<String>(4711);
		// The first reader pauses 500 ms per chunk, so its stream is still open when the second
		// reader subscribes.
		FutureTask<String> firstRead = read(first, 500);
		// Waits for the first open so the two subscriptions overlap in time.
		while (opens.get() < 1) {
			Thread.sleep(10);
		}
		// subscribes to the same topics while the first stream is still open
		FutureTask<String> secondRead = read(new MessageStreamIterator<String>(4712), 0);
		assertEquals("one two three ", firstRead.get(20, TimeUnit.SECONDS));
		assertEquals("four ", secondRead.get(20, TimeUnit.SECONDS));
		// Once the stream has ended, hasNext stays false.
		assertFalse(first.hasNext());
		// The 300 ms wait gives a wrongly reopened stream time to post a third open message.
		Thread.sleep(300);
		assertEquals("a stream ended by its publisher is not opened again", 2, opens.get());
		Messaging.unsubscribe(StreamingMechanics.OPEN_TOPIC, onOpen);
	}

	static void publish(long id, String... chunks) throws Exception {
		// One publisher per stream id; postClose after the last write marks the end of the stream
		// for readers.
		MessageStreamPublisher<String> publisher = new MessageStreamPublisher<String>(id);
		for (String chunk : chunks) {
			publisher.write(chunk);
		}
		StreamingMechanics.postClose(id);
	}

	/**
	 * Reads a topic stream to its end on a thread of its own, pausing after each chunk as a slow
	 * reader would.
	 */
	static FutureTask<String> read(MessageStreamIterator<String> it, long pause) {
		FutureTask<String> task = new FutureTask<String>(() -> {
			// A space follows every chunk, so three chunks read as "one two three " with a
			// trailing space.
			StringBuilder read = new StringBuilder();
			while (it.hasNext()) {
				read.append(it.next()).append(' ');
				// The pause follows every chunk, including the last one, before hasNext is checked
				// again.
				Thread.sleep(pause);
			}
			return read.toString();
		});
		new Thread(task).start();
		return task;
	}
}

package com.zenvatra.platform.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvatra.platform.client.PlatformClient;
import com.zenvatra.platform.messaging.MessageStreamIterator;
import com.zenvatra.platform.messaging.MessageStreamPublisher;
import com.zenvatra.platform.messaging.StreamingMechanics;
import com.zenvatra.platform.rdf.RdfStoreBase;
import com.zenvatra.platform.server.ConfigHelper;
import com.zenvatra.platform.server.IPlatformServer;
import com.zenvatra.platform.server.LocalServer;
import com.zenvatra.platform.server.PlatformServer;
import com.zenvatra.platform.server.PlatformServerStatus;
import com.zenvatra.platform.server.core.ComponentContainer;
import com.zenvatra.platform.server.core.ConfigLoader;
import com.zenvatra.platform.server.messaging.Messaging;
import com.zenvatra.platform.server.shell.StreamingService;
import com.zenvatra.platform.server.streaming.Streaming;
import com.zenvatra.platform.server.streaming.StreamingClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;

public class PlatformServerIT {
	static final String ENT = "http://zenvatra.com/kim/3/entities#";

	@BeforeClass
	public static void start() {
		TestServer.ensureStarted();
	}

	@Test
	public void serverLoadsCoreAndConfiguredServices() {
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
		assertEquals(Integer.valueOf(60000), LocalServer.createConfigHelper().getInt(
				new URIImpl("http://zenvatra.com/kim/3/services#streaming"), new URIImpl(ENT + "contextLifetime"), 1));

		File dir = Files.createTempDirectory("config").toFile();
		Files.writeString(new File(dir, "platform.ttl").toPath(),
				"<urn:test> <" + ENT + "user> \"is %user.name%\" ; <" + ENT + "unknown> \"%no.such.property%\" .");
		System.setProperty("config_dir", dir.getPath() + "/");
		try {
			config.reload();
			assertEquals("is " + System.getProperty("user.name"), config.getSetting(ENT + "user"));
			assertEquals("%no.such.property%", config.getSetting(ENT + "unknown"));
			assertEquals(null, config.getSetting(ENT + "bufferSize"));
		} finally {
			System.clearProperty("config_dir");
			config.reload();
		}
		assertEquals("1000", config.getSetting(ENT + "bufferSize"));
		assertEquals(null, config.getSetting(ENT + "user"));
	}

	@Test
	public void remoteStreamReturnsFedValuesInOrder() {
		Streaming streaming = StreamingClient.connect();
		streaming.create("remote-stream");
		streaming.feed("remote-stream", "a");
		streaming.feed("remote-stream", "b");
		streaming.feed("remote-stream", "c");
		streaming.close("remote-stream");
		assertTrue(streaming.hasData("remote-stream"));
		assertArrayEquals(new Object[] { "a", "b", "c" }, streaming.read("remote-stream"));
		assertFalse(streaming.hasData("remote-stream"));
		try {
			streaming.feed("never-created", "x");
			fail();
		} catch (RuntimeException e) {
			assertTrue(String.valueOf(e.getCause().getCause()), e.getCause().getCause().getMessage().contains("There is no such stream: never-created"));
		}
	}

	@Test(timeout = 30000)
	public void abandonedStreamIsClosedThenDisposedByTheCollector() throws Exception {
		StreamingService service = (StreamingService) TestServer.component("streaming");
		RdfStoreBase sysrepo = (RdfStoreBase) TestServer.component("sysrepo");
		URI ns = new URIImpl("http://zenvatra.com/kim/3/services#streaming");
		URI[] keys = { new URIImpl(ENT + "contextLifetime"), new URIImpl(ENT + "collectorInterval") };
		Value[] old = new Value[keys.length];
		for (int i = 0; i < keys.length; i++) {
			old[i] = LocalServer.createConfigHelper().get(ns, keys[i], null);
			sysrepo.remove(ns, keys[i], null, ConfigHelper.CONTEXT_GRAPH);
			sysrepo.add(ns, keys[i], new LiteralImpl("200"), ConfigHelper.CONTEXT_GRAPH);
		}
		try {
			StreamingClient.connect().create("abandoned");
			int open = service.getOpenStreams();
			// waits until the collector closes the stream
			assertFalse(service.hasData("abandoned"));
			while (true) {
				try {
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

	@Test
	public void topicStreamDeliversChunksInOrderUntilClosed() throws Exception {
		final long id = 4711;
		final CountDownLatch opened = new CountDownLatch(1);
		Messaging.subscribe(StreamingMechanics.OPEN_TOPIC, msg -> opened.countDown());
		new Thread(() -> {
			try {
				assertTrue(opened.await(20, TimeUnit.SECONDS));
				MessageStreamPublisher<String> publisher = new MessageStreamPublisher<String>(id);
				for (String chunk : new String[] { "one", "two", "three" }) {
					publisher.write(chunk);
				}
				StreamingMechanics.postClose(id);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();

		MessageStreamIterator<String> it = new MessageStreamIterator<String>(id);
		StringBuilder read = new StringBuilder();
		while (it.hasNext()) {
			read.append(it.next()).append(' ');
		}
		assertEquals("one two three ", read.toString());
		Messaging.unsubscribe(StreamingMechanics.OPEN_TOPIC);
	}
}

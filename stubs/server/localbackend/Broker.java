// Stands in for Jott Messenger's MQTT broker (ssl://broker.example:443): HiveMQ CE embedded on 127.0.0.1:P+1 with an
// extension that checks userId/token, keys each session by userId and gives it the subscriptions the old server gave
// (no-local: a group's messages do not come back to the member who sent them), and records the story events published to
// profile topics.
package localbackend;

import com.hivemq.embedded.EmbeddedExtension;
import com.hivemq.embedded.EmbeddedHiveMQ;
import com.hivemq.extension.sdk.api.ExtensionMain;
import com.hivemq.extension.sdk.api.auth.SimpleAuthenticator;
import com.hivemq.extension.sdk.api.interceptor.connack.ConnackOutboundInterceptor;
import com.hivemq.extension.sdk.api.interceptor.connect.ConnectInboundInterceptor;
import com.hivemq.extension.sdk.api.packets.connect.ConnackReasonCode;
import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartOutput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopOutput;
import com.hivemq.extension.sdk.api.services.Services;
import com.hivemq.extension.sdk.api.services.builder.Builders;
import com.hivemq.extension.sdk.api.services.subscription.TopicSubscription;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

class Broker implements ExtensionMain {

	private final LocalBackend backend;
	private EmbeddedHiveMQ hive;
	private int port;

	Broker(LocalBackend backend) {
		this.backend = backend;
	}

	void start(Path dir, int port) throws Exception {
		this.port = port;
		Path conf = Files.createDirectories(dir.resolve("conf"));
		Files.write(conf.resolve("config.xml"), ("<hivemq><listeners><tcp-listener><port>" + port + "</port><bind-address>127.0.0.1</bind-address>"
				+ "</tcp-listener></listeners><anonymous-usage-statistics><enabled>false</enabled></anonymous-usage-statistics>"
				+ "<persistence><mode>in-memory</mode></persistence></hivemq>").getBytes(StandardCharsets.UTF_8));
		Files.write(conf.resolve("logback.xml"), ("<configuration><appender name=\"c\" class=\"ch.qos.logback.core.ConsoleAppender\"><encoder>"
				+ "<pattern>%-5level %logger{0} - %msg%n</pattern></encoder></appender><root level=\"WARN\"><appender-ref ref=\"c\"/></root></configuration>")
				.getBytes(StandardCharsets.UTF_8));
		hive = EmbeddedHiveMQ.builder().withConfigurationFolder(conf).withDataFolder(Files.createDirectories(dir.resolve("data")))
				.withExtensionsFolder(Files.createDirectories(dir.resolve("extensions")))
				.withEmbeddedExtension(EmbeddedExtension.builder().withId("localbackend").withName("localbackend").withVersion("1")
						.withExtensionMain(this).build()).build();
		hive.start().get(60, TimeUnit.SECONDS);
	}

	void stop() {
		if (hive != null) hive.stop().join();
	}

	@Override
	public void extensionStart(ExtensionStartInput in, ExtensionStartOutput out) {
		// the app's client id is its version name, the same for every install: key the session by the user instead
		Services.interceptorRegistry().setConnectInboundInterceptorProvider(i -> (ConnectInboundInterceptor) (input, output) ->
				input.getConnectPacket().getUserName().ifPresent(u -> output.getConnectPacket().setClientId(u)));
		Services.securityRegistry().setAuthenticatorProvider(i -> (SimpleAuthenticator) (input, output) -> {
			String user = input.getConnectPacket().getUserName().orElse(null);
			String token = input.getConnectPacket().getPassword().map(b -> StandardCharsets.UTF_8.decode(b).toString()).orElse(null);
			if (user != null && token != null && user.equals(backend.tokens.get(token)) && !user.equals(backend.offline)) {
				output.authenticateSuccessfully();
			} else {
				output.failAuthentication(ConnackReasonCode.BAD_USER_NAME_OR_PASSWORD, "bad userId or token");
			}
		});
		// the story events viewers' apps publish to an owner's profile topic (the app never publishes there otherwise)
		Services.initializerRegistry().setClientInitializer((init, client) -> client.addPublishInboundInterceptor((input, output) -> {
			String topic = input.getPublishPacket().getTopic();
			if (topic.startsWith("profile/"))
				input.getPublishPacket().getPayload().ifPresent(p -> backend.api.storyEvent(topic.substring(8), StandardCharsets.UTF_8.decode(p.duplicate()).toString()));
		}));
		Services.interceptorRegistry().setConnackOutboundInterceptorProvider(i -> (ConnackOutboundInterceptor) (input, output) -> {
			if (input.getConnackPacket().getReasonCode() == ConnackReasonCode.SUCCESS) subscribeAll(input.getClientInformation().getClientId(), 20);
		});
	}

	@Override
	public void extensionStop(ExtensionStopInput in, ExtensionStopOutput out) {
	}

	private void subscribeAll(String userId, int tries) {
		Set<TopicSubscription> subs = new HashSet<>();
		for (String topic : backend.api.topics(userId)) subs.add(Builders.topicSubscription().topicFilter(topic).qos(Qos.AT_LEAST_ONCE).noLocal(true).build());
		Services.subscriptionStore().addSubscriptions(userId, subs).whenComplete((v, e) -> {
			if (e != null && tries > 0) Services.extensionExecutorService().schedule(() -> subscribeAll(userId, tries - 1), 50, TimeUnit.MILLISECONDS);
		});
	}

	CompletableFuture<Void> subscribe(String userId, String topic, boolean add) {
		CompletableFuture<Void> f = add
				? Services.subscriptionStore().addSubscription(userId, Builders.topicSubscription().topicFilter(topic).qos(Qos.AT_LEAST_ONCE).noLocal(true).build())
				: Services.subscriptionStore().removeSubscription(userId, topic);
		return f.handle((v, e) -> null);
	}

	CompletableFuture<Void> publish(String topic, String json) {
		return Services.publishService().publish(Builders.publish().topic(topic).qos(Qos.AT_LEAST_ONCE)
				.payload(ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8))).build()).handle((v, e) -> null);
	}

	void drop(String userId) {
		Services.clientService().disconnectClient(userId).join();
	}

	/** Makes the persistent session of a new user, so messages to it queue before its app first connects. */
	void createSession(String userId, String token) {
		try {
			MqttClient c = new MqttClient("tcp://127.0.0.1:" + port, userId, new MemoryPersistence());
			MqttConnectOptions o = new MqttConnectOptions();
			o.setCleanSession(false);
			o.setUserName(userId);
			o.setPassword(token.toCharArray());
			c.connect(o);
			c.disconnect();
			c.close();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Runs a mosquitto broker as a child process for the tests. The constructor writes a temporary
 * config with an anonymous loopback listener and full logging, starts the process with its output
 * going to a temporary log file, and returns only once the port accepts TCP connections. Tests
 * then publish through a short-lived Paho client, read the log to see what the broker received,
 * and stop the process; passing an old port to the constructor brings a broker back on that port.
 */
package cn.vallatro.catclaw;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/** Debian's mosquitto on a loopback port of the tests' own, its log, and a client that publishes to it. */
class Mosquitto {
	final int port;
	private final File log;
	private final Process process;

	Mosquitto() throws Exception {
		this(freePort());
	}

	Mosquitto(int port) throws Exception {
		this.port = port;
		File conf = File.createTempFile("mosquitto", ".conf");
		log = File.createTempFile("mosquitto", ".log");
		Files.writeString(conf.toPath(), "listener " + port + " 127.0.0.1\nallow_anonymous true\nlog_type all\n");
		process = new ProcessBuilder("mosquitto", "-c", conf.getPath()).redirectErrorStream(true).redirectOutput(log).start();
		// Probes every 50 ms; tries runs from 0 to 100, so there are 101 attempts and 100 sleeps
		// (about 5 s) before the last connect error is rethrown.
		for (int tries = 0;; tries++) {
			// The probe socket is closed at once by try-with-resources; a successful connect alone
			// ends the constructor.
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (java.io.IOException e) {
				if (tries == 100) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick an unused port; the socket is closed on return so mosquitto
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	void publish(String topic, String text, boolean retained) throws Exception {
		MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, MqttClient.generateClientId(), new MemoryPersistence());
		client.connect();
		// QoS 2 asks for exactly-once delivery; a retained message is kept by the broker and
		// handed to clients that subscribe later, which is how the tests reach a service before it
		// subscribes.
		client.publish(topic, text.getBytes(StandardCharsets.UTF_8), 2, retained);
		client.disconnect();
		client.close();
	}

	String log() {
		try {
			// Reads the whole log on each call, so callers polling it see lines written since the
			// last read.
			return Files.readString(log.toPath());
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	void stop() throws Exception {
		// Waiting for the process to exit means its port is free before a new broker is started on
		// it.
		process.destroy();
		process.waitFor();
	}
}

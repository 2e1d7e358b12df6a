// Stand-in for the MQTT client package that no registry serves: it hands on to Eclipse Paho 1.2.5.
package com.ibm.micro.client.mqttv3;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClient {
	private final org.eclipse.paho.client.mqttv3.MqttClient client;

	// A null persistence keeps the client's state in memory.
	public MqttClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
		try {
			client = new org.eclipse.paho.client.mqttv3.MqttClient(serverURI, clientId,
					persistence != null ? persistence : new MemoryPersistence());
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.of(e);
		}
	}

	public void setCallback(final MqttCallback callback) {
		client.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {
			public void connectionLost(Throwable cause) {
				callback.connectionLost(cause);
			}

			public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) throws Exception {
				// Only the payload is carried over; the QoS, retained and duplicate flags that the
				// real MqttMessage also reports are dropped here.
				callback.messageArrived(getTopic(topic), new MqttMessage(message.getPayload()));
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
				callback.deliveryComplete(new MqttDeliveryToken(token));
			}
		});
	}

	public MqttTopic getTopic(String topic) {
		return new MqttTopic(client.getTopic(topic));
	}

	public void connect(MqttConnectOptions options) throws MqttException {
		try {
			client.connect(options.options);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.of(e);
		}
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public void disconnect() throws MqttException {
		try {
			client.disconnect();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.of(e);
		}
	}

	public void subscribe(String[] topicFilters, int[] qos) throws MqttException {
		try {
			client.subscribe(topicFilters, qos);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.of(e);
		}
	}

	public void unsubscribe(String[] topicFilters) throws MqttException {
		try {
			client.unsubscribe(topicFilters);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.of(e);
		}
	}
}

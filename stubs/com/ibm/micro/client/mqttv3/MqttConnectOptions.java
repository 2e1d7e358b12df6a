// Stand-in for the MQTT client package that no registry serves: it hands on to Eclipse Paho 1.2.5.
package com.ibm.micro.client.mqttv3;

/**
 * Hands each setting straight to the Paho connect options it wraps, unchanged.
 */
public class MqttConnectOptions {
	final org.eclipse.paho.client.mqttv3.MqttConnectOptions options = new org.eclipse.paho.client.mqttv3.MqttConnectOptions();

	public void setCleanSession(boolean cleanSession) {
		options.setCleanSession(cleanSession);
	}

	public void setConnectionTimeout(int seconds) {
		options.setConnectionTimeout(seconds);
	}

	public void setKeepAliveInterval(int seconds) {
		options.setKeepAliveInterval(seconds);
	}

	public void setWill(MqttTopic topic, byte[] payload, int qos, boolean retained) {
		options.setWill(topic.topic, payload, qos, retained);
	}

	public void setUserName(String userName) {
		options.setUserName(userName);
	}

	public void setPassword(char[] password) {
		options.setPassword(password);
	}
}

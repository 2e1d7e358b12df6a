// Stand-in for the MQTT client package that no registry serves: it hands on to Eclipse Paho 1.2.5.
package com.ibm.micro.client.mqttv3;

public class MqttException extends Exception {
	MqttException(org.eclipse.paho.client.mqttv3.MqttException cause) {
		super(cause.getMessage(), cause);
	}

	// Keeps Paho's kinds apart: bad credentials and persistence faults have their own classes.
	static MqttException of(org.eclipse.paho.client.mqttv3.MqttException e) {
		if (e instanceof org.eclipse.paho.client.mqttv3.MqttSecurityException) {
			return new MqttSecurityException(e);
		}
		if (e instanceof org.eclipse.paho.client.mqttv3.MqttPersistenceException) {
			return new MqttPersistenceException(e);
		}
		return new MqttException(e);
	}
}

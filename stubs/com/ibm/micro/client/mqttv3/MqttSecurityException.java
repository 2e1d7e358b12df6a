// Stand-in for the MQTT client package that no registry serves: it hands on to Eclipse Paho 1.2.5.
package com.ibm.micro.client.mqttv3;

public class MqttSecurityException extends MqttException {
	MqttSecurityException(org.eclipse.paho.client.mqttv3.MqttException cause) {
		super(cause);
	}
}

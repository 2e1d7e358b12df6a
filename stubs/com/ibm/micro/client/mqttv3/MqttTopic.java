// Stand-in for the MQTT client package that no registry serves: it hands on to Eclipse Paho 1.2.5.
package com.ibm.micro.client.mqttv3;

public class MqttTopic {
	final org.eclipse.paho.client.mqttv3.MqttTopic topic;

	MqttTopic(org.eclipse.paho.client.mqttv3.MqttTopic topic) {
		this.topic = topic;
	}
}

// Stand-in for the MQTT client package that no registry serves: it hands on to Eclipse Paho 1.2.5.
package com.ibm.micro.client.mqttv3;

public interface MqttCallback {
	void connectionLost(Throwable cause);

	void deliveryComplete(MqttDeliveryToken token);

	void messageArrived(MqttTopic topic, MqttMessage message) throws Exception;
}

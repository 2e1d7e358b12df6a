// Stand-in for the MQTT client package that no registry serves: it hands on to Eclipse Paho 1.2.5.
package com.ibm.micro.client.mqttv3;

// A store for the client's messages in flight, handed on to Paho as it is.
public interface MqttClientPersistence extends org.eclipse.paho.client.mqttv3.MqttClientPersistence {
}

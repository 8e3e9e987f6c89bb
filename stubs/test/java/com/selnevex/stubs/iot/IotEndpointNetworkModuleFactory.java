// Stand-in for the name service that resolves the AWS IoT endpoint: Paho's TLS network modules (registered before
// Paho's own in src/test/resources/META-INF/services) connect to the host of the lpvr.server setting instead of any
// *.amazonaws.com host, keeping the port, the TLS socket factory and hostname checks of the AWS SDK's connection.
// Every other address goes to Paho's own TLS module unchanged.
package com.selnevex.stubs.iot;

import com.zentalia.lpvr.utils.NetworkUtils;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.internal.NetworkModule;
import org.eclipse.paho.client.mqttv3.internal.SSLNetworkModuleFactory;
import org.eclipse.paho.client.mqttv3.spi.NetworkModuleFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

public class IotEndpointNetworkModuleFactory implements NetworkModuleFactory {
    private final SSLNetworkModuleFactory ssl = new SSLNetworkModuleFactory();

    @Override
    public Set<String> getSupportedUriSchemes() {
        return ssl.getSupportedUriSchemes();
    }

    @Override
    public void validateURI(URI brokerUri) {
        ssl.validateURI(brokerUri);
    }

    @Override
    public NetworkModule createNetworkModule(URI brokerUri, MqttConnectOptions options, String clientId) throws MqttException {
        if (brokerUri.getHost() != null && brokerUri.getHost().endsWith(".amazonaws.com")) {
            try {
                brokerUri = new URI(brokerUri.getScheme(), null, NetworkUtils.serverHost(brokerUri.getHost()),
                        brokerUri.getPort(), brokerUri.getPath(), null, null);
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return ssl.createNetworkModule(brokerUri, options, clientId);
    }
}

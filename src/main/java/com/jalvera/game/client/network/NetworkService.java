/*
 * Client TCP link contract: connect, send protobuf messages, check state, disconnect.
 */
package com.jalvera.game.client.network;

import com.google.protobuf.MessageLite;

public interface NetworkService {
    boolean connect(String host, int port);

    void sendTcp(MessageLite messageLite);

    boolean isConnected();

    void disconnect();
}

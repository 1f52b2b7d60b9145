/*
 * Lists the five connection states a client snapshot reports.
 */
package com.talveto.pos.network

enum class ConnectionStatus { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING, ERROR }

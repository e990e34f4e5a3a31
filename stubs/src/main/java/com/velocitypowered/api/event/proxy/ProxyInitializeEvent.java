// Stand-in for the proxy's API: only what the plugin and the stand-in proxy call.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}

/*
 * Wraps a request transport to record whether the most recent request got through. Success and
 * IOException both write one static flag, so every instance shares the state, and it reflects
 * whichever request finished last anywhere in the program.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.peltanor.portal.common.webservice.Request;
import com.peltanor.portal.common.webservice.RequestTransport;
import com.peltanor.portal.common.webservice.Response;

import java.io.IOException;

public class PortalConnectivityMonitor implements RequestTransport    {
    
    /**
     * Null until the first request completes; exception types other than IOException leave it
     * unchanged.
     */
    static private volatile Boolean last_connection_ok;
    
    PortalConnectivityMonitor(RequestTransport transport) {
        _transport = transport;
        
    }

    private final RequestTransport _transport;

    private static final long serialVersionUID = 1L;

    @Override
    public Response sendRequest(Request request) throws IOException {
        try {
            Response response = _transport.sendRequest(request);
            last_connection_ok = Boolean.TRUE;
            return response;
        } catch (IOException ex) {
            last_connection_ok = Boolean.FALSE;
            throw ex;
        }
    }
    
    static public Boolean getLastConnectivityState() {
        return last_connection_ok;
    }
}

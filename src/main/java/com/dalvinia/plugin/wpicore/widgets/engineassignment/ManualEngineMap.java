package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.net.hostname.HostnameResolver;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A set of manual engine assignments keyed by systems. Since the assignments may specify hosts once and IPs another, need to
 * look across all of IP and host and resolve them.
 */
class ManualEngineMap
{

 /**
  * Looks up by host and port first, then by every resolved socket address. A new assignment is
  * stored under all of those keys, so later lookups by name or by address find the same object.
  * Returns null when nothing is found and createifmissing is false.
  */
 public RemoteEngineAssignment getAssignment(HostPort hostport, boolean createifmissing)
 {
  RemoteEngineAssignment assignment = _engines.get(hostport);
  if(assignment!=null)
   return assignment;
  Set<InetSocketAddress> addresses = hostport.toAllSocketAddresses(_resolver);
  for(InetSocketAddress addy : addresses)
  {
   assignment = _engines.get(addy);
   if(assignment!=null)
    return assignment;
  }
  if(!createifmissing)
   return null;
  assignment = new RemoteEngineAssignment(hostport);
  _engines.put(hostport, assignment);
  for(InetSocketAddress addy : addresses)
   _engines.put(addy, assignment);
  return assignment;
 }

 public void removeAssignment(RemoteEngineAssignment assignment)
 {
  // One assignment can sit under several keys, and every one of them is removed.
  _engines.values().removeAll(Collections.singleton(assignment));
 }

 private final Map<Object,RemoteEngineAssignment> _engines = new HashMap<Object, RemoteEngineAssignment>();
 private final HostnameResolver _resolver = LocalHostnameResolverFactory.INSTANCE.createResolver();
}

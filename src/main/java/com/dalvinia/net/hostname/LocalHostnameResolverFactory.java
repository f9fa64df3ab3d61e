package com.dalvinia.net.hostname;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.dalvinia.util.Duration;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

/**
 * Makes the resolvers this machine looks host names up with: the tool's hosts file first, then
 * the system's name service. The hosts file is read again once the host name lookup TTL (a
 * setting) has passed.
 */
public class LocalHostnameResolverFactory {

	public static final LocalHostnameResolverFactory INSTANCE = new LocalHostnameResolverFactory(HostFileReader.HOSTS_FILE);

	LocalHostnameResolverFactory(HostFileReader hosts_file) {
		_hosts_file = hosts_file;
	}

	public HostnameResolver createResolver() {
		return new HostnameResolver() {
			@Override
			public InetAddress[] getAddresses(String hostname) throws UnknownHostException {
				if (hostname == null || hostname.trim().isEmpty())
					throw new UnknownHostException("empty host name");
				List<InetAddress> listed = getHosts().get(hostname.trim().toLowerCase(Locale.ROOT));
				if (listed != null && !listed.isEmpty())
					return listed.toArray(new InetAddress[listed.size()]);
				return InetAddress.getAllByName(hostname.trim());
			}
		};
	}

	private synchronized Map<String, List<InetAddress>> getHosts() {
		long now = System.currentTimeMillis();
		if (_hosts == null || now - _read_time > getTtlMillis()) {
			try {
				_hosts = _hosts_file.read();
			} catch (IOException e) {
				Debug.log.out("LocalHostnameResolverFactory - unable to read " + _hosts_file.getSource(), e);
				_hosts = java.util.Collections.emptyMap();
			}
			_read_time = now;
		}
		return _hosts;
	}

	private static long getTtlMillis() {
		Duration ttl = SystemProperties.getInstance().getHostnameLookupTTL();
		if (ttl == null)
			ttl = SystemProperties.HOSTNAME_LOOKUP_DEFAULT_TTL;
		return ttl.toMilliSeconds();
	}

	private final HostFileReader _hosts_file;
	private Map<String, List<InetAddress>> _hosts;
	private long _read_time;
}

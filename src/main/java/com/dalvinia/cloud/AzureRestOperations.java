/*
 * Runs Azure Resource Manager operations for one service principal. Each request first gets an
 * access token, fetched once from the sign-in service and then reused. The request goes to the
 * management service with the subscription path added. Creating a machine puts up, in order, the
 * shared resource group, a network per region, a public address and a network interface, then the
 * machine. It waits for provisioning and reads the address. Every answer passes through check,
 * which turns an error answer into an IOException.
 */
package com.dalvinia.cloud;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.UUID;

import com.dalvinia.cloud.abstraction.AzureResourceManagerOperations;
import com.dalvinia.cloud.abstraction.AzureServicePrincipalCredentials;

import software.amazon.awssdk.protocols.jsoncore.JsonNode;

/**
 * The Azure Resource Manager calls, made over its REST API with the JDK's HTTP client: a token for
 * the service principal from the sign-in service, then the subscription's resources. The engines'
 * machines are kept in the resource group "wpi-engines". The settings wpi.azure.login.endpoint and
 * wpi.azure.management.endpoint name the two services (by default Azure's own).
 */
class AzureRestOperations implements AzureResourceManagerOperations {

	/**
	 * Both service addresses are read from system properties once, here; changing the properties
	 * later does not affect this instance.
	 */
	AzureRestOperations(AzureServicePrincipalCredentials credentials) {
		_credentials = credentials;
		_login = System.getProperty("wpi.azure.login.endpoint", "https://login.microsoftonline.com");
		_management = System.getProperty("wpi.azure.management.endpoint", "https://management.azure.com");
	}

	@Override
	public boolean subscriptionAccessible() throws Exception {
		// Any status except 403 or 404 goes on to check, so another error status throws instead of
		// returning false.
		HttpResponse<String> response = call("GET", subscription() + "?api-version=2022-12-01", null);
		// A subscription that cannot be seen (forbidden or not found) counts as inaccessible
		// rather than failing.
		if (response.statusCode() == 403 || response.statusCode() == 404)
			return false;
		// Only the state "Enabled" counts; any other or missing state returns false.
		return "Enabled".equals(text(check(response), "state"));
	}

	@Override
	public boolean regionEnabled(String region_id) throws Exception {
		// Compares against each location's name exactly, so the region id must match Azure's
		// spelling and case.
		for (JsonNode location : check(call("GET", subscription() + "/locations?api-version=2022-12-01", null)).field("value").get().asArray())
			if (region_id.equals(text(location, "name")))
				return true;
		return false;
	}

	@Override
	public VirtualMachineInfo createVirtualMachine(String region_id, String name, String image, String size, String custom_data) throws Exception {
		String location = "\"location\":" + quote(region_id);
		// PUT creates or updates, so every machine repeats this request and the network one;
		// machines in the same region then share them.
		check(call("PUT", GROUP + "?api-version=2021-04-01", "{" + location + "}"));
		// One virtual network per region, named after the region id, with a single subnet named
		// "engines".
		String network = NETWORK + "virtualNetworks/wpi-engines-" + region_id;
		check(call("PUT", network + "?api-version=2023-09-01", "{" + location + ",\"properties\":{\"addressSpace\":{\"addressPrefixes\":[\"10.0.0.0/16\"]},"
			+ "\"subnets\":[{\"name\":\"engines\",\"properties\":{\"addressPrefix\":\"10.0.0.0/24\"}}]}}"));
		// The address and the interface are named after the machine with fixed suffixes;
		// deleteVirtualMachine rebuilds the same names to remove them.
		String address = NETWORK + "publicIPAddresses/" + name + "-ip";
		check(call("PUT", address + "?api-version=2023-09-01", "{" + location + ",\"sku\":{\"name\":\"Standard\"},\"properties\":{\"publicIPAllocationMethod\":\"Static\"}}"));
		String nic = NETWORK + "networkInterfaces/" + name + "-nic";
		// References to other resources must be absolute ids, so the subscription prefix is added
		// to the subnet and address paths.
		check(call("PUT", nic + "?api-version=2023-09-01", "{" + location + ",\"properties\":{\"ipConfigurations\":[{\"name\":\"engine\",\"properties\":{"
			+ "\"subnet\":{\"id\":" + quote(subscription() + network + "/subnets/engines") + "},\"publicIPAddress\":{\"id\":" + quote(subscription() + address) + "}}}]}}"));
		// The image must have the form publisher:offer:sku:version; fewer than four parts throw
		// ArrayIndexOutOfBoundsException before the machine request is sent.
		String[] urn = image.split(":");
		String vm = COMPUTE + "virtualMachines/" + name;
		// The administrator password is random for each machine and never returned. The custom
		// data is sent as Base64 of its UTF-8 bytes.
		check(call("PUT", vm + "?api-version=2023-09-01", "{" + location + ",\"properties\":{\"hardwareProfile\":{\"vmSize\":" + quote(size) + "},"
			+ "\"storageProfile\":{\"imageReference\":{\"publisher\":" + quote(urn[0]) + ",\"offer\":" + quote(urn[1]) + ",\"sku\":" + quote(urn[2])
			+ ",\"version\":" + quote(urn[3]) + "}},\"osProfile\":{\"computerName\":" + quote(name) + ",\"adminUsername\":\"wpi\",\"adminPassword\":"
			+ quote("Wpi-" + UUID.randomUUID()) + ",\"customData\":" + quote(Base64.getEncoder().encodeToString(custom_data.getBytes(StandardCharsets.UTF_8)))
			+ ",\"linuxConfiguration\":{\"disablePasswordAuthentication\":false}},\"networkProfile\":{\"networkInterfaces\":[{\"id\":"
			+ quote(subscription() + nic) + "}]}}}"));
		// Polls every 5 seconds for at most 10 minutes (about 120 polls). A missing state keeps
		// polling until the deadline, while "Failed" throws at once.
		long deadline = System.currentTimeMillis() + PROVISIONING_TIMEOUT_MS;
		String state;
		while (!"Succeeded".equals(state = text(check(call("GET", vm + "?api-version=2023-09-01", null)).field("properties").get(), "provisioningState"))) {
			if ("Failed".equals(state) || System.currentTimeMillis() > deadline)
				throw new IOException("The virtual machine " + name + " was not provisioned (" + state + ")");
			Thread.sleep(5000);
		}
		// The public address is read only after provisioning succeeds; if the answer has no
		// address string, the returned address is null.
		JsonNode ip = check(call("GET", address + "?api-version=2023-09-01", null)).field("properties").get();
		return new VirtualMachineInfo(name, text(ip, "ipAddress"));
	}

	@Override
	public void deleteVirtualMachine(String name) throws Exception {
		// Removes the machine, then its interface, then its address, each before the resource it
		// used; the resource group and the region's network remain.
		check(call("DELETE", COMPUTE + "virtualMachines/" + name + "?api-version=2023-09-01", null));
		check(call("DELETE", NETWORK + "networkInterfaces/" + name + "-nic?api-version=2023-09-01", null));
		check(call("DELETE", NETWORK + "publicIPAddresses/" + name + "-ip?api-version=2023-09-01", null));
	}

	@Override
	public String toString() {
		return "Azure subscription " + _credentials.getSubscriptionId();
	}

	private HttpResponse<String> call(String method, String path, String body) throws IOException, InterruptedException {
		// Paths that already start with /subscriptions are used as they are; others, such as GROUP
		// paths, get this subscription's prefix. Each request also fetches or reuses the token.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(_management + (path.startsWith("/subscriptions") ? path : subscription() + path)))
			.timeout(TIMEOUT).header("Authorization", "Bearer " + token()).header("Content-Type", "application/json")
			.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		return _client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** The service principal's access token to the Resource Manager. */
	private synchronized String token() throws IOException, InterruptedException {
		if (_token != null)
			return _token;
		// A client-credentials request with every value URL-encoded; the scope is the management
		// service address followed by "/.default".
		String form = "grant_type=client_credentials&client_id=" + encode(_credentials.getClientId()) + "&client_secret="
			+ encode(_credentials.getClientSecret()) + "&scope=" + encode(_management + "/.default");
		HttpRequest request = HttpRequest.newBuilder(URI.create(_login + "/" + encode(_credentials.getTenantId()) + "/oauth2/v2.0/token")).timeout(TIMEOUT)
			.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
		HttpResponse<String> response = _client.send(request, HttpResponse.BodyHandlers.ofString());
		JsonNode answer = JsonNode.parser().parse(response.body());
		// A refused sign-in throws with the service's error_description when the answer has one,
		// otherwise with the status code.
		if (response.statusCode() != 200)
			throw new IOException(answer.field("error_description").isPresent() ? text(answer, "error_description") : "Sign-in failed: " + response.statusCode());
		return _token = text(answer, "access_token");
	}

	/** The answer's JSON; an error answer throws with Azure's message. */
	private static JsonNode check(HttpResponse<String> response) throws IOException {
		// An empty body, as some answers have, is treated as an empty object so the checks below
		// still work.
		JsonNode answer = response.body().isEmpty() ? JsonNode.parser().parse("{}") : JsonNode.parser().parse(response.body());
		// Any status of 300 or more is an error, redirects included.
		if (response.statusCode() >= 300) {
			// The message comes from a nested "error" object when there is one, else from the top
			// level, formatted "code: message"; without a message it is, e.g., "HTTP 409".
			JsonNode error = answer.field("error").orElse(answer);
			throw new IOException(error.field("message").isPresent() ? text(error, "code") + ": " + text(error, "message") : "HTTP " + response.statusCode());
		}
		return answer;
	}

	private String subscription() {
		// The subscription id is URL-encoded, since it becomes part of every path.
		return "/subscriptions/" + encode(_credentials.getSubscriptionId());
	}

	private static String text(JsonNode node, String field) {
		// Returns null when the field is missing or is not a string.
		return node.field(field).filter(JsonNode::isString).map(JsonNode::asString).orElse(null);
	}

	private static String quote(String value) {
		// Backslashes are escaped before quotes; in the other order, the backslash added before a
		// quote would be doubled. For example a"b becomes "a\"b".
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String encode(String value) {
		// Form encoding, so a space becomes '+'.
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static final String GROUP = "/resourceGroups/wpi-engines";
	private static final String NETWORK = GROUP + "/providers/Microsoft.Network/";
	private static final String COMPUTE = GROUP + "/providers/Microsoft.Compute/";
	/**
	 * Applies both to connecting and to each whole request, the sign-in included.
	 */
	private static final Duration TIMEOUT = Duration.ofSeconds(60);
	private static final long PROVISIONING_TIMEOUT_MS = 10 * 60 * 1000;

	private final AzureServicePrincipalCredentials _credentials;
	private final String _login;
	private final String _management;
	private final HttpClient _client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
	/**
	 * Written only inside the synchronized token method.
	 */
	private String _token;
}

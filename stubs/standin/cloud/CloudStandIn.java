/*
 * Stand-in for the cloud providers, which can't be reached here: Amazon EC2, STS, RDS, CloudWatch and
 * S3 (uploads, the bucket named in the path), and Microsoft Azure (sign-in token and Resource Manager).
 * One small HTTP server on this machine answers the calls the plug-in makes, keeping the accounts'
 * machines, security groups and resources, and the uploaded objects, in memory. A launched machine's
 * address is this machine (127.0.0.1), where the remote engine stand-in runs; its CloudWatch readings are this machine's own.
 * Start (from the project folder): mvn -B -o -q compile dependency:build-classpath -Dmdep.outputFile=target/cloud-standin.classpath
 *   && java -cp target/classes:$(cat target/cloud-standin.classpath) standin.cloud.CloudStandIn 8600
 * Point the SDKs at it: AWS_ENDPOINT_URL=http://127.0.0.1:8600 (or -Daws.endpointUrl=...), and for
 * Azure -Dwpi.azure.login.endpoint=http://127.0.0.1:8600 -Dwpi.azure.management.endpoint=http://127.0.0.1:8600.
 */
package standin.cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import software.amazon.awssdk.protocols.jsoncore.JsonNode;
import software.amazon.awssdk.thirdparty.jackson.core.JsonToken;
import software.amazon.awssdk.thirdparty.jackson.dataformat.cbor.CBORFactory;
import software.amazon.awssdk.thirdparty.jackson.dataformat.cbor.CBORGenerator;
import software.amazon.awssdk.thirdparty.jackson.dataformat.cbor.CBORParser;

/**
 * Serves one local HTTP endpoint for several cloud APIs. Each request goes to a handler chosen by
 * the service named in the SigV4 Authorization header, then by the path, and for form-encoded
 * Query calls by the Version parameter: the STS or RDS version picks those services, and any other
 * value picks EC2. EC2 state lives in Account objects keyed by a 12-digit id computed from the
 * access key, each holding Region objects made on first use and seeded like a fresh account. The
 * EC2 and CloudWatch handlers lock the Region while they read or change it. Azure calls need a
 * bearer token issued earlier by azureToken, and they keep resources in one map keyed by the
 * lower-cased path.
 */
public class CloudStandIn {

	public static void main(String[] args) throws Exception {
		CloudStandIn standin = start(args.length > 0 ? Integer.parseInt(args[0]) : 8600);
		System.out.println("Cloud stand-in listening on http://127.0.0.1:" + standin.getPort());
	}

	/** Starts the stand-in on 127.0.0.1 at the port (0 = any free port). */
	public static CloudStandIn start(int port) throws IOException {
		CloudStandIn standin = new CloudStandIn();
		standin._server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		standin._server.createContext("/", standin::handle);
		standin._server.start();
		return standin;
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	public void stop() {
		_server.stop(0);
	}

	/** The content of an object uploaded to the bucket under the key, or null. */
	public byte[] getObject(String bucket, String key) {
		return _objects.get(bucket + "/" + key);
	}

	/** The user data a machine was launched with, decoded, or null. */
	public String getUserData(String instance_id) {
		for (Account account : _accounts.values())
			for (Region region : account._regions.values())
				if (region._instances.containsKey(instance_id))
					return new String(Base64.getDecoder().decode(region._instances.get(instance_id)._user_data), StandardCharsets.UTF_8);
		return null;
	}

	/** The first ports of the ranges that the groups of the name open, in every region. */
	public List<String> getIngressPorts(String group_name) {
		List<String> ports = new ArrayList<String>();
		for (Account account : _accounts.values())
			for (Region region : account._regions.values())
				for (SecurityGroup group : region._groups.values())
					if (group._name.equals(group_name))
						for (String[] rule : group._ingress)
							ports.add(rule[1]);
		return ports;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String path = exchange.getRequestURI().getPath();
			if ("s3".equals(service(exchange)))
				s3(exchange, path, body);
			else if (path.startsWith("/service/"))
				cloudWatch(exchange, path.substring(path.lastIndexOf('/') + 1), body);
			else if (path.contains("/oauth2/"))
				azureToken(exchange, form(new String(body, StandardCharsets.UTF_8)));
			else if (path.startsWith("/subscriptions"))
				azure(exchange, path, new String(body, StandardCharsets.UTF_8));
			else
				query(exchange, form(new String(body, StandardCharsets.UTF_8)));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	// ---- the Query protocol services: EC2, STS, RDS ----

	private void query(HttpExchange exchange, Map<String, String> p) throws IOException {
		String action = p.getOrDefault("Action", "");
		String key = accessKey(exchange);
		// Only the form of the access key id is checked, and the signature is never verified,
		// unlike AWS, which rejects a request whose SigV4 signature does not match the key's
		// secret; S3 uploads are checked the same way.
		if (key == null || !key.matches("[A-Z0-9]{16,128}")) {
			error(exchange, p, 401, "AuthFailure", "AWS was not able to validate the provided access credentials");
			return;
		}
		// The account follows from the key alone: a hash of the key, or, for a session key, the
		// role's account. AWS instead ties a key to the account it was issued in, so here any new
		// well-formed key opens a fresh account.
		Account account = _accounts.computeIfAbsent(accountOf(key), Account::new);
		// Any RDS action gets an empty DBInstances result, and any other Version goes to EC2,
		// whereas the real services reject actions they don't define.
		if ("2011-06-15".equals(p.get("Version")))
			sts(exchange, p, action, key, account);
		else if ("2014-10-31".equals(p.get("Version")))
			reply(exchange, action, true, "<DBInstances/>");
		else
			ec2(exchange, p, action, account.region(region(exchange)));
	}

	private void sts(HttpExchange exchange, Map<String, String> p, String action, String key, Account account) throws IOException {
		if ("GetCallerIdentity".equals(action)) {
			String arn = _sessions.getOrDefault(key, "arn:aws:iam::" + account._id + ":user/" + key);
			reply(exchange, action, true, el("Arn", arn) + el("UserId", key) + el("Account", arn.split(":")[4]));
		} else if ("AssumeRole".equals(action)) {
			Matcher role = Pattern.compile("arn:aws:iam::(\\d{12}):role/(.+)").matcher(p.getOrDefault("RoleArn", ""));
			if (!role.matches()) {
				error(exchange, p, 400, "ValidationError", "RoleArn is not a role's ARN");
				return;
			}
			// AssumeRole accepts any well-formed role ARN without checking, as STS would, that the
			// role exists or trusts the caller; the returned secret and session token are random
			// and never checked later, and the one-hour expiry is not enforced.
			String session_key = "ASIA" + hex(_ids.incrementAndGet() + System.nanoTime(), 16).toUpperCase();
			String arn = "arn:aws:sts::" + role.group(1) + ":assumed-role/" + role.group(2) + "/" + p.get("RoleSessionName");
			_sessions.put(session_key, arn);
			reply(exchange, action, true, "<Credentials>" + el("AccessKeyId", session_key) + el("SecretAccessKey", UUID.randomUUID().toString())
				+ el("SessionToken", UUID.randomUUID().toString()) + el("Expiration", Instant.now().plus(1, ChronoUnit.HOURS).toString())
				+ "</Credentials><AssumedRoleUser>" + el("Arn", arn) + el("AssumedRoleId", session_key + ":" + p.get("RoleSessionName"))
				+ "</AssumedRoleUser>");
		} else
			error(exchange, p, 400, "InvalidAction", "The action " + action + " is not valid for this web service");
	}

	private void ec2(HttpExchange exchange, Map<String, String> p, String action, Region r) throws IOException {
		StringBuilder out = new StringBuilder();
		synchronized (r) {
			switch (action) {
			case "DescribeRegions":
				out.append("<regionInfo>");
				for (String name : REGIONS)
					out.append("<item>").append(el("regionName", name)).append(el("regionEndpoint", "ec2." + name + ".amazonaws.com")).append("</item>");
				out.append("</regionInfo>");
				break;
			case "DescribeAvailabilityZones":
				out.append("<availabilityZoneInfo>");
				for (String zone : new String[] { r._name + "a", r._name + "b" })
					out.append("<item>").append(el("zoneName", zone)).append(el("zoneState", "available")).append(el("regionName", r._name)).append("</item>");
				out.append("</availabilityZoneInfo>");
				break;
			case "DescribeAccountAttributes":
				out.append("<accountAttributeSet><item>").append(el("attributeName", "max-instances"))
					.append("<attributeValueSet><item>").append(el("attributeValue", Integer.toString(MAX_INSTANCES))).append("</item></attributeValueSet></item></accountAttributeSet>");
				break;
			case "DescribeVpcs":
				out.append("<vpcSet>");
				for (String[] vpc : r._vpcs)
					if (matches(p, "vpc-id", vpc[0]))
						out.append("<item>").append(el("vpcId", vpc[0])).append(el("state", "available")).append(el("cidrBlock", vpc[1]))
							.append(el("isDefault", "true")).append(tagSet(r._tags.get(vpc[0]))).append("</item>");
				out.append("</vpcSet>");
				break;
			case "DescribeSubnets":
				out.append("<subnetSet>");
				for (String[] subnet : r._subnets)
					if (matches(p, "vpc-id", subnet[1]) && matches(p, "subnet-id", subnet[0]))
						out.append("<item>").append(el("subnetId", subnet[0])).append(el("vpcId", subnet[1])).append(el("cidrBlock", subnet[2]))
							.append(el("availabilityZone", subnet[3])).append(el("mapPublicIpOnLaunch", "true")).append(el("defaultForAz", "true"))
							.append(el("state", "available")).append(tagSet(r._tags.get(subnet[0]))).append("</item>");
				out.append("</subnetSet>");
				break;
			case "DescribeKeyPairs":
				out.append("<keySet>");
				for (String name : r._key_pairs)
					if (matches(p, "key-name", name))
						out.append("<item>").append(el("keyPairId", "key-" + hex(name.hashCode(), 17))).append(el("keyName", name)).append(el("keyType", "rsa")).append("</item>");
				out.append("</keySet>");
				break;
			case "DescribeSecurityGroups":
				out.append("<securityGroupInfo>");
				for (SecurityGroup group : r._groups.values())
					if (matches(p, "vpc-id", group._vpc) && matches(p, "group-name", group._name) && listed(p, "GroupName", group._name) && listed(p, "GroupId", group._id))
						out.append(group.xml(r));
				out.append("</securityGroupInfo>");
				break;
			case "CreateSecurityGroup": {
				String vpc = p.getOrDefault("VpcId", r._vpcs.get(0)[0]);
				for (SecurityGroup group : r._groups.values())
					if (group._name.equals(p.get("GroupName")) && group._vpc.equals(vpc)) {
						error(exchange, p, 400, "InvalidGroup.Duplicate", "The security group '" + group._name + "' already exists for VPC '" + vpc + "'");
						return;
					}
				SecurityGroup group = r.addGroup(p.get("GroupName"), p.getOrDefault("GroupDescription", ""), vpc);
				out.append(el("return", "true")).append(el("groupId", group._id));
				break;
			}
			case "AuthorizeSecurityGroupIngress": {
				SecurityGroup group = r._groups.get(p.get("GroupId"));
				if (group == null) {
					error(exchange, p, 400, "InvalidGroup.NotFound", "The security group '" + p.get("GroupId") + "' does not exist");
					return;
				}
				// Only IPv4 CidrIp ranges become rules. Permissions given by IPv6 ranges, prefix
				// lists or other groups add nothing, and a repeated rule is added again, unlike
				// EC2, which answers InvalidPermission.Duplicate.
				for (int i = 1; p.containsKey("IpPermissions." + i + ".IpProtocol"); i++) {
					String prefix = "IpPermissions." + i + ".";
					for (String cidr : values(p, prefix + "IpRanges", ".CidrIp"))
						group._ingress.add(new String[] { p.get(prefix + "IpProtocol"), p.getOrDefault(prefix + "FromPort", "-1"), p.getOrDefault(prefix + "ToPort", "-1"), cidr });
				}
				out.append(el("return", "true"));
				break;
			}
			case "DescribeImages":
				out.append("<imagesSet>");
				for (String[] image : r._images) {
					if (!listed(p, "ImageId", image[0]) || !listed(p, "Owner", image[1]) || !matches(p, "name", image[2]))
						continue;
					out.append("<item>").append(el("imageId", image[0])).append(el("imageOwnerId", image[1])).append(el("name", image[2]))
						.append(el("imageState", "available")).append(el("isPublic", "true")).append(el("architecture", "x86_64"))
						.append(el("imageType", "machine")).append(el("creationDate", image[3])).append(el("rootDeviceType", "ebs"))
						.append(el("virtualizationType", "hvm")).append("</item>");
				}
				out.append("</imagesSet>");
				if (p.containsKey("ImageId.1") && !out.toString().contains("<item>")) {
					error(exchange, p, 400, "InvalidAMIID.NotFound", "The image id '[" + p.get("ImageId.1") + "]' does not exist");
					return;
				}
				break;
			case "RunInstances": {
				String error = r.runInstances(p, out);
				if (error != null) {
					error(exchange, p, 400, error.substring(0, error.indexOf(' ')), error.substring(error.indexOf(' ') + 1));
					return;
				}
				break;
			}
			case "DescribeInstances":
				// States move one step only when machines are described, so a new machine already
				// shows as running at the first describe after launch, whatever time has passed;
				// on EC2 the change follows the machine's actual boot and shutdown.
				r.advance();
				out.append("<reservationSet>");
				for (Instance instance : r._instances.values())
					if (listed(p, "InstanceId", instance._id) && matches(p, "instance-id", instance._id) && matches(p, "instance-state-name", instance._state)
						&& matchesTags(p, r._tags.get(instance._id)))
						out.append("<item>").append(el("reservationId", instance._reservation)).append(el("ownerId", r._account))
							.append("<instancesSet>").append(instance.xml(r)).append("</instancesSet></item>");
				out.append("</reservationSet>");
				break;
			case "DescribeInstanceStatus":
				r.advance();
				out.append("<instanceStatusSet>");
				for (Instance instance : r._instances.values())
					if (listed(p, "InstanceId", instance._id) && "running".equals(instance._state))
						out.append("<item>").append(el("instanceId", instance._id)).append(el("availabilityZone", instance._zone))
							.append("<instanceState>").append(el("code", "16")).append(el("name", "running")).append("</instanceState></item>");
				out.append("</instanceStatusSet>");
				break;
			case "TerminateInstances":
				out.append("<instancesSet>");
				for (String id : values(p, "InstanceId", "")) {
					Instance instance = r._instances.get(id);
					if (instance == null) {
						error(exchange, p, 400, "InvalidInstanceID.NotFound", "The instance ID '" + id + "' does not exist");
						return;
					}
					String previous = instance._state;
					instance._state = "terminated".equals(previous) ? previous : "shutting-down";
					for (String[] address : r._addresses.values())
						if (id.equals(address[2]))
							address[2] = null;
					out.append("<item>").append(el("instanceId", id)).append(state("currentState", instance._state)).append(state("previousState", previous)).append("</item>");
				}
				out.append("</instancesSet>");
				break;
			case "CreateTags":
				for (String id : values(p, "ResourceId", ""))
					for (int i = 1; p.containsKey("Tag." + i + ".Key"); i++)
						r._tags.computeIfAbsent(id, k -> new TreeMap<String, String>()).put(p.get("Tag." + i + ".Key"), p.getOrDefault("Tag." + i + ".Value", ""));
				out.append(el("return", "true"));
				break;
			case "DescribeTags":
				out.append("<tagSet>");
				for (Map.Entry<String, Map<String, String>> resource : r._tags.entrySet())
					for (Map.Entry<String, String> tag : resource.getValue().entrySet())
						if (matches(p, "resource-id", resource.getKey()) && matches(p, "key", tag.getKey()))
							out.append("<item>").append(el("resourceId", resource.getKey())).append(el("resourceType", resource.getKey().startsWith("i-") ? "instance" : "vpc"))
								.append(el("key", tag.getKey())).append(el("value", tag.getValue())).append("</item>");
				out.append("</tagSet>");
				break;
			case "DescribeVolumes":
				out.append("<volumeSet>");
				for (Instance instance : r._instances.values())
					if (!"terminated".equals(instance._state) && matches(p, "attachment.instance-id", instance._id))
						out.append("<item>").append(el("volumeId", "vol-" + instance._id.substring(2))).append(el("size", "8")).append(el("availabilityZone", instance._zone))
							.append(el("status", "in-use")).append(el("volumeType", "gp3")).append("<attachmentSet><item>").append(el("volumeId", "vol-" + instance._id.substring(2)))
							.append(el("instanceId", instance._id)).append(el("device", "/dev/xvda")).append(el("status", "attached")).append("</item></attachmentSet></item>");
				out.append("</volumeSet>");
				break;
			case "DescribeAddresses":
				out.append("<addressesSet>");
				for (Map.Entry<String, String[]> address : r._addresses.entrySet())
					out.append("<item>").append(el("publicIp", address.getValue()[0])).append(el("allocationId", address.getKey())).append(el("domain", "vpc"))
						.append(address.getValue()[2] == null ? "" : el("instanceId", address.getValue()[2]) + el("associationId", address.getValue()[1])).append("</item>");
				out.append("</addressesSet>");
				break;
			case "AssociateAddress": {
				String[] address = r._addresses.get(p.get("AllocationId"));
				Instance instance = r._instances.get(p.get("InstanceId"));
				if (address == null || instance == null) {
					error(exchange, p, 400, "InvalidParameterValue", "No such address or instance");
					return;
				}
				address[1] = "eipassoc-" + hex(_ids.incrementAndGet(), 17);
				address[2] = instance._id;
				instance._public_ip = address[0];
				out.append(el("return", "true")).append(el("associationId", address[1]));
				break;
			}
			default:
				error(exchange, p, 400, "InvalidAction", "The action " + action + " is not valid for this web service");
				return;
			}
		}
		reply(exchange, action, false, out.toString());
	}

	/** An account of the stand-in; the machines and groups are kept by region. */
	private static class Account {

		Account(String id) {
			_id = id;
		}

		synchronized Region region(String name) {
			return _regions.computeIfAbsent(name, n -> new Region(n, _id));
		}

		final String _id;
		final Map<String, Region> _regions = new TreeMap<String, Region>();
	}

	/**
	 * A region of an account: as in a new account, a default VPC with a subnet in each zone and its
	 * default security group, one key pair, and the public Debian images.
	 */
	private static class Region {

		Region(String name, String account) {
			_name = name;
			_account = account;
			String vpc = "vpc-" + hex((name + account).hashCode(), 17);
			_vpcs.add(new String[] { vpc, "172.31.0.0/16" });
			_subnets.add(new String[] { "subnet-" + hex((name + "a").hashCode(), 17), vpc, "172.31.0.0/20", name + "a" });
			_subnets.add(new String[] { "subnet-" + hex((name + "b").hashCode(), 17), vpc, "172.31.16.0/20", name + "b" });
			addGroup("default", "default VPC security group", vpc);
			_key_pairs.add("default");
			_images.add(new String[] { "ami-" + hex((name + "debian-12").hashCode(), 17), DEBIAN, "debian-12-amd64-20261110-2294", "2026-11-10T12:00:00.000Z" });
		}

		SecurityGroup addGroup(String name, String description, String vpc) {
			SecurityGroup group = new SecurityGroup("sg-" + hex(_ids.incrementAndGet(), 17), name, description, vpc);
			_groups.put(group._id, group);
			return group;
		}

		String runInstances(Map<String, String> p, StringBuilder out) {
			String image = p.get("ImageId");
			boolean known = false;
			for (String[] i : _images)
				known |= i[0].equals(image);
			if (!known)
				return "InvalidAMIID.NotFound The image id '[" + image + "]' does not exist";
			String key = p.get("KeyName");
			if (key != null && !_key_pairs.contains(key))
				return "InvalidKeyPair.NotFound The key pair '" + key + "' does not exist";
			// Only MaxCount sets how many machines start, and MinCount is not read. The limit is a
			// fixed count of live machines per region, rather than EC2's vCPU-based quota.
			int count = Integer.parseInt(p.getOrDefault("MaxCount", "1"));
			int running = 0;
			for (Instance instance : _instances.values())
				running += "terminated".equals(instance._state) || "shutting-down".equals(instance._state) ? 0 : 1;
			if (running + count > MAX_INSTANCES)
				return "InstanceLimitExceeded You have requested more instances (" + (running + count) + ") than your current instance limit of " + MAX_INSTANCES + " allows";
			String[] subnet = _subnets.get(0);
			for (String[] s : _subnets)
				if (s[0].equals(p.get("SubnetId")))
					subnet = s;
			List<String> groups = values(p, "SecurityGroupId", "");
			if (groups.isEmpty())
				for (SecurityGroup group : _groups.values())
					if (group._name.equals("default") && group._vpc.equals(subnet[1]))
						groups.add(group._id);
			String reservation = "r-" + hex(_ids.incrementAndGet(), 17);
			out.append(el("reservationId", reservation)).append(el("ownerId", _account)).append("<instancesSet>");
			for (int n = 0; n < count; n++) {
				Instance instance = new Instance("i-" + hex(_ids.incrementAndGet(), 17), reservation, image, p.getOrDefault("InstanceType", "m1.small"),
					key, subnet, groups, p.get("UserData"));
				instance._launch_index = n;
				_instances.put(instance._id, instance);
				for (int i = 1; p.containsKey("TagSpecification.1.Tag." + i + ".Key"); i++)
					_tags.computeIfAbsent(instance._id, k -> new TreeMap<String, String>()).put(p.get("TagSpecification.1.Tag." + i + ".Key"),
						p.getOrDefault("TagSpecification.1.Tag." + i + ".Value", ""));
				out.append(instance.xml(this));
			}
			out.append("</instancesSet>");
			return null;
		}

		/** Machines start and stop in a step: pending ones run, shutting-down ones end. */
		void advance() {
			for (Instance instance : _instances.values()) {
				if ("pending".equals(instance._state))
					instance._state = "running";
				else if ("shutting-down".equals(instance._state))
					instance._state = "terminated";
			}
		}

		final String _name;
		final String _account;
		final List<String[]> _vpcs = new ArrayList<String[]>();
		final List<String[]> _subnets = new ArrayList<String[]>();
		final List<String> _key_pairs = new ArrayList<String>();
		final List<String[]> _images = new ArrayList<String[]>();
		final Map<String, SecurityGroup> _groups = new LinkedHashMap<String, SecurityGroup>();
		final Map<String, Instance> _instances = new LinkedHashMap<String, Instance>();
		final Map<String, Map<String, String>> _tags = new TreeMap<String, Map<String, String>>();
		/** allocation id -> public ip, association id, instance id */
		final Map<String, String[]> _addresses = new LinkedHashMap<String, String[]>();
	}

	private static class SecurityGroup {

		SecurityGroup(String id, String name, String description, String vpc) {
			_id = id;
			_name = name;
			_description = description;
			_vpc = vpc;
		}

		String xml(Region r) {
			StringBuilder out = new StringBuilder("<item>").append(el("ownerId", r._account)).append(el("groupId", _id)).append(el("groupName", _name))
				.append(el("groupDescription", _description)).append(el("vpcId", _vpc)).append("<ipPermissions>");
			for (String[] rule : _ingress)
				out.append("<item>").append(el("ipProtocol", rule[0])).append(el("fromPort", rule[1])).append(el("toPort", rule[2]))
					.append("<ipRanges><item>").append(el("cidrIp", rule[3])).append("</item></ipRanges></item>");
			return out.append("</ipPermissions></item>").toString();
		}

		final String _id;
		final String _name;
		final String _description;
		final String _vpc;
		final List<String[]> _ingress = new ArrayList<String[]>();
	}

	private static class Instance {

		Instance(String id, String reservation, String image, String type, String key, String[] subnet, List<String> groups, String user_data) {
			_id = id;
			_reservation = reservation;
			_image = image;
			_type = type;
			_key = key;
			_subnet = subnet;
			_zone = subnet[3];
			_groups = groups;
			_user_data = user_data;
		}

		String xml(Region r) {
			StringBuilder out = new StringBuilder("<item>").append(el("instanceId", _id)).append(el("imageId", _image)).append(state("instanceState", _state))
				.append(el("privateDnsName", "ip-172-31-0-" + (_launch_index + 10) + ".internal")).append(el("amiLaunchIndex", Integer.toString(_launch_index)))
				.append(el("instanceType", _type)).append(el("launchTime", _launch_time.toString())).append("<placement>").append(el("availabilityZone", _zone))
				.append("</placement><monitoring>").append(el("state", "disabled")).append("</monitoring>").append(el("subnetId", _subnet[0]))
				.append(el("vpcId", _subnet[1])).append(el("privateIpAddress", "172.31.0." + (_launch_index + 10)));
			if (_key != null)
				out.append(el("keyName", _key));
			if ("running".equals(_state) || "pending".equals(_state))
				out.append(el("ipAddress", _public_ip));
			out.append("<groupSet>");
			for (String group : _groups)
				out.append("<item>").append(el("groupId", group)).append(el("groupName", r._groups.containsKey(group) ? r._groups.get(group)._name : group)).append("</item>");
			return out.append("</groupSet>").append(tagSet(r._tags.get(_id))).append("</item>").toString();
		}

		final String _id;
		final String _reservation;
		final String _image;
		final String _type;
		final String _key;
		final String[] _subnet;
		final String _zone;
		final List<String> _groups;
		final String _user_data;
		final Instant _launch_time = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		int _launch_index;
		volatile String _state = "pending";
		/** A launched machine is this machine. */
		volatile String _public_ip = "127.0.0.1";
	}

	private static String state(String element, String name) {
		int code = Arrays.asList("pending", "running", "shutting-down", "terminated").indexOf(name) * 16;
		return "<" + element + ">" + el("code", Integer.toString(code)) + el("name", name) + "</" + element + ">";
	}

	private static String tagSet(Map<String, String> tags) {
		StringBuilder out = new StringBuilder("<tagSet>");
		if (tags != null)
			for (Map.Entry<String, String> tag : tags.entrySet())
				out.append("<item>").append(el("key", tag.getKey())).append(el("value", tag.getValue())).append("</item>");
		return out.append("</tagSet>").toString();
	}

	/** True when the request has no filter of the name, or one of its values matches (* is a wildcard). */
	private static boolean matches(Map<String, String> p, String filter, String value) {
		for (int i = 1; p.containsKey("Filter." + i + ".Name"); i++) {
			if (!filter.equals(p.get("Filter." + i + ".Name")))
				continue;
			for (String wanted : values(p, "Filter." + i + ".Value", ""))
				if (value != null && value.matches(Pattern.quote(wanted).replace("*", "\\E.*\\Q")))
					return true;
			return false;
		}
		return true;
	}

	private static boolean matchesTags(Map<String, String> p, Map<String, String> tags) {
		for (int i = 1; p.containsKey("Filter." + i + ".Name"); i++) {
			String name = p.get("Filter." + i + ".Name");
			if (name.startsWith("tag:") && !matches(p, name, tags == null ? null : tags.get(name.substring(4))))
				return false;
		}
		return true;
	}

	/** True when the request lists no values under the name, or lists the value. */
	private static boolean listed(Map<String, String> p, String name, String value) {
		List<String> wanted = values(p, name, "");
		return wanted.isEmpty() || wanted.contains(value);
	}

	private static List<String> values(Map<String, String> p, String name, String suffix) {
		List<String> values = new ArrayList<String>();
		for (int i = 1; p.containsKey(name + "." + i + suffix); i++)
			values.add(p.get(name + "." + i + suffix));
		return values;
	}

	private void reply(HttpExchange exchange, String action, boolean wrapped, String content) throws IOException {
		String request_id = UUID.randomUUID().toString();
		String xml = wrapped
			? "<" + action + "Response><" + action + "Result>" + content + "</" + action + "Result><ResponseMetadata>" + el("RequestId", request_id)
				+ "</ResponseMetadata></" + action + "Response>"
			: "<" + action + "Response xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\">" + el("requestId", request_id) + content + "</" + action + "Response>";
		send(exchange, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
	}

	private void error(HttpExchange exchange, Map<String, String> p, int status, String code, String message) throws IOException {
		String error = el("Code", code) + el("Message", message);
		String xml = "2016-11-15".equals(p.get("Version")) || p.get("Version") == null
			? "<Response><Errors><Error>" + error + "</Error></Errors>" + el("RequestID", UUID.randomUUID().toString()) + "</Response>"
			: "<ErrorResponse><Error>" + el("Type", "Sender") + error + "</Error>" + el("RequestId", UUID.randomUUID().toString()) + "</ErrorResponse>";
		send(exchange, status, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static String el(String name, String value) {
		if (value == null)
			return "";
		return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}

	// ---- S3 (REST; path-style: /bucket/key) ----

	private void s3(HttpExchange exchange, String path, byte[] body) throws IOException {
		String key = accessKey(exchange);
		boolean known = key != null && key.matches("[A-Z0-9]{16,128}");
		// Only PUT of an object at path-style /bucket/key is served, and the bucket need not
		// exist. Reads, listings, deletes and every other method answer 501 NotImplemented, unlike
		// S3.
		if (!known || !"PUT".equals(exchange.getRequestMethod()) || path.indexOf('/', 1) < 0) {
			String error = known ? el("Code", "NotImplemented") + el("Message", "Only objects are uploaded here (PUT /bucket/key)")
				: el("Code", "InvalidAccessKeyId") + el("Message", "The AWS Access Key Id you provided does not exist in our records.");
			send(exchange, known ? 501 : 403, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error>" + error
				+ el("RequestId", UUID.randomUUID().toString()) + "</Error>").getBytes(StandardCharsets.UTF_8));
			return;
		}
		// a streamed upload comes in chunks: "size-in-hex[;chunk-signature=...]\r\n" data "\r\n", up to a chunk of size 0
		String sha256 = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
		byte[] content = body;
		if (sha256 != null && sha256.startsWith("STREAMING-")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int at = 0;
			while (true) {
				int eol = at;
				while (body[eol] != '\r')
					eol++;
				// Chunk signatures after the semicolon are dropped unchecked, unlike S3, which
				// verifies each chunk; anything after the zero-size chunk, such as trailing
				// checksums, is ignored.
				int size = Integer.parseInt(new String(body, at, eol - at, StandardCharsets.US_ASCII).split(";")[0].trim(), 16);
				if (size == 0)
					break;
				out.write(body, eol + 2, size);
				at = eol + 2 + size + 2;
			}
			content = out.toByteArray();
		}
		_objects.put(path.substring(1), content);
		try {
			exchange.getResponseHeaders().set("ETag", "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content)) + "\"");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		send(exchange, 200, "application/xml", new byte[0]);
	}

	// ---- CloudWatch (Smithy RPC v2 CBOR) ----

	private void cloudWatch(HttpExchange exchange, String operation, byte[] body) throws IOException {
		Map<String, Object> request = body.length == 0 ? new LinkedHashMap<String, Object>() : asMap(readCbor(body));
		Map<String, Object> response = new LinkedHashMap<String, Object>();
		// CloudWatch calls are not checked for a key. An unsigned request is served from the
		// account computed from the text null, in us-east-1, unlike CloudWatch, which rejects
		// unsigned calls.
		Region r = _accounts.computeIfAbsent(accountOf(accessKey(exchange)), Account::new).region(region(exchange));
		switch (operation) {
		case "GetMetricData": {
			List<Object> results = new ArrayList<Object>();
			for (Object query : (List<?>) request.getOrDefault("MetricDataQueries", new ArrayList<Object>())) {
				Map<String, Object> q = asMap(query);
				Map<String, Object> stat = asMap(q.get("MetricStat"));
				Map<String, Object> result = new LinkedHashMap<String, Object>();
				result.put("Id", q.get("Id"));
				List<Object> times = new ArrayList<Object>();
				List<Object> values = new ArrayList<Object>();
				if (stat != null)
					datapoints(r, asMap(stat.get("Metric")), (Instant) request.get("StartTime"), (Instant) request.get("EndTime"),
						((Number) stat.get("Period")).intValue(), times, values);
				result.put("Label", stat == null ? q.get("Id") : asMap(stat.get("Metric")).get("MetricName"));
				result.put("Timestamps", times);
				result.put("Values", values);
				result.put("StatusCode", "Complete");
				results.add(result);
			}
			response.put("MetricDataResults", results);
			response.put("Messages", new ArrayList<Object>());
			break;
		}
		case "GetMetricStatistics": {
			List<Object> times = new ArrayList<Object>();
			List<Object> values = new ArrayList<Object>();
			datapoints(r, request, (Instant) request.get("StartTime"), (Instant) request.get("EndTime"), ((Number) request.get("Period")).intValue(), times, values);
			List<Object> points = new ArrayList<Object>();
			for (int i = 0; i < times.size(); i++) {
				Map<String, Object> point = new LinkedHashMap<String, Object>();
				point.put("Timestamp", times.get(i));
				// Every requested statistic gets the same value, so Average, Maximum, Minimum and
				// Sum coincide; CloudWatch computes each one from the period's samples.
				for (Object statistic : (List<?>) request.getOrDefault("Statistics", new ArrayList<Object>()))
					point.put((String) statistic, values.get(i));
				points.add(point);
			}
			response.put("Label", request.get("MetricName"));
			response.put("Datapoints", points);
			break;
		}
		case "ListMetrics": {
			List<Object> metrics = new ArrayList<Object>();
			synchronized (r) {
				for (Instance instance : r._instances.values())
					for (String name : EC2_METRICS) {
						Map<String, Object> metric = metric("AWS/EC2", name, "InstanceId", instance._id);
						if (!"terminated".equals(instance._state) && listedMetric(request, metric))
							metrics.add(metric);
					}
			}
			response.put("Metrics", metrics);
			break;
		}
		case "DescribeAlarms":
			response.put("MetricAlarms", new ArrayList<Object>());
			response.put("CompositeAlarms", new ArrayList<Object>());
			break;
		default:
			response.put("__type", "com.amazonaws.cloudwatch#InvalidAction");
			response.put("message", "The action " + operation + " is not valid for this web service");
			exchange.getResponseHeaders().set("smithy-protocol", "rpc-v2-cbor");
			send(exchange, 400, "application/cbor", writeCbor(response));
			return;
		}
		exchange.getResponseHeaders().set("smithy-protocol", "rpc-v2-cbor");
		send(exchange, 200, "application/cbor", writeCbor(response));
	}

	/** The readings of a metric of a machine of the region: one a period, this machine's own. */
	private static void datapoints(Region r, Map<String, Object> metric, Instant start, Instant end, int period, List<Object> times, List<Object> values) {
		Double value = null;
		synchronized (r) {
			for (Object dimension : (List<?>) metric.getOrDefault("Dimensions", new ArrayList<Object>())) {
				Map<String, Object> d = asMap(dimension);
				Instance instance = r._instances.get(d.get("Value"));
				if ("InstanceId".equals(d.get("Name")) && instance != null && !"terminated".equals(instance._state))
					value = reading((String) metric.get("MetricName"));
			}
		}
		// Only CPUUtilization of a live machine yields data, and the other metrics that
		// ListMetrics offers come back empty. Every period repeats this host's current CPU load,
		// where CloudWatch returns stored history.
		if (value == null || period <= 0)
			return;
		long first = start.getEpochSecond() / period * period;
		for (long t = first; t < end.getEpochSecond(); t += period) {
			times.add(Instant.ofEpochSecond(t));
			values.add(value);
		}
	}

	private static Double reading(String metric) {
		com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		if ("CPUUtilization".equals(metric))
			return Math.max(0, os.getCpuLoad()) * 100;
		return null;
	}

	private static Map<String, Object> metric(String namespace, String name, String dimension, String value) {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		d.put("Name", dimension);
		d.put("Value", value);
		List<Object> dimensions = new ArrayList<Object>();
		dimensions.add(d);
		Map<String, Object> metric = new LinkedHashMap<String, Object>();
		metric.put("Namespace", namespace);
		metric.put("MetricName", name);
		metric.put("Dimensions", dimensions);
		return metric;
	}

	private static boolean listedMetric(Map<String, Object> request, Map<String, Object> metric) {
		for (String field : new String[] { "Namespace", "MetricName" })
			if (request.get(field) != null && !request.get(field).equals(metric.get(field)))
				return false;
		for (Object filter : (List<?>) request.getOrDefault("Dimensions", new ArrayList<Object>())) {
			Map<String, Object> f = asMap(filter);
			boolean found = false;
			for (Object dimension : (List<?>) metric.get("Dimensions")) {
				Map<String, Object> d = asMap(dimension);
				found |= d.get("Name").equals(f.get("Name")) && (f.get("Value") == null || f.get("Value").equals(d.get("Value")));
			}
			if (!found)
				return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> asMap(Object o) {
		return (Map<String, Object>) o;
	}

	private static Object readCbor(byte[] body) throws IOException {
		try (CBORParser parser = CBOR.createParser(body)) {
			parser.nextToken();
			return readCbor(parser);
		}
	}

	private static Object readCbor(CBORParser parser) throws IOException {
		JsonToken token = parser.currentToken();
		int tag = parser.getCurrentTag();
		switch (token) {
		case START_OBJECT: {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String name = parser.currentName();
				parser.nextToken();
				map.put(name, readCbor(parser));
			}
			return map;
		}
		case START_ARRAY: {
			List<Object> list = new ArrayList<Object>();
			while (parser.nextToken() != JsonToken.END_ARRAY)
				list.add(readCbor(parser));
			return list;
		}
		case VALUE_NUMBER_INT:
		case VALUE_NUMBER_FLOAT:
			if (tag == 1)
				return Instant.ofEpochMilli(Math.round(parser.getDoubleValue() * 1000));
			return parser.getNumberValue();
		case VALUE_TRUE:
			return Boolean.TRUE;
		case VALUE_FALSE:
			return Boolean.FALSE;
		case VALUE_NULL:
			return null;
		case VALUE_EMBEDDED_OBJECT:
			return parser.getBinaryValue();
		default:
			return parser.getText();
		}
	}

	private static byte[] writeCbor(Object value) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (CBORGenerator generator = CBOR.createGenerator(bytes)) {
			writeCbor(generator, value);
		}
		return bytes.toByteArray();
	}

	private static void writeCbor(CBORGenerator generator, Object value) throws IOException {
		if (value instanceof Map) {
			generator.writeStartObject();
			for (Map.Entry<String, Object> entry : asMap(value).entrySet()) {
				generator.writeFieldName(entry.getKey());
				writeCbor(generator, entry.getValue());
			}
			generator.writeEndObject();
		} else if (value instanceof List) {
			generator.writeStartArray();
			for (Object item : (List<?>) value)
				writeCbor(generator, item);
			generator.writeEndArray();
		} else if (value instanceof Instant) {
			generator.writeTag(1);
			generator.writeNumber(((Instant) value).toEpochMilli() / 1000.0);
		} else if (value instanceof Double)
			generator.writeNumber((Double) value);
		else if (value instanceof Number)
			generator.writeNumber(((Number) value).longValue());
		else if (value instanceof Boolean)
			generator.writeBoolean((Boolean) value);
		else if (value == null)
			generator.writeNull();
		else
			generator.writeString(value.toString());
	}

	// ---- Azure: sign-in token and Resource Manager ----

	private void azureToken(HttpExchange exchange, Map<String, String> p) throws IOException {
		// Any non-empty client id and secret get a token, and the tenant and credentials are not
		// checked as Azure's sign-in service would; the token never expires, despite expires_in.
		if (p.getOrDefault("client_id", "").isEmpty() || p.getOrDefault("client_secret", "").isEmpty()) {
			send(exchange, 401, "application/json", json(map("error", "invalid_client", "error_description", "The client id or secret is missing")));
			return;
		}
		String token = UUID.randomUUID().toString();
		_tokens.add(token);
		send(exchange, 200, "application/json", json(map("token_type", "Bearer", "expires_in", 3599, "access_token", token)));
	}

	private void azure(HttpExchange exchange, String path, String body) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !_tokens.contains(auth.replace("Bearer ", ""))) {
			azureError(exchange, 401, "InvalidAuthenticationToken", "The access token is invalid.");
			return;
		}
		String[] parts = path.split("/");
		String subscription = parts.length > 2 ? parts[2] : "";
		// Any GUID-shaped subscription id is accepted without being created first, unlike Resource
		// Manager, which answers SubscriptionNotFound for one the token cannot reach.
		if (!subscription.matches("[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}")) {
			azureError(exchange, 404, "SubscriptionNotFound", "The subscription '" + subscription + "' could not be found.");
			return;
		}
		String method = exchange.getRequestMethod();
		if (parts.length == 3) {
			send(exchange, 200, "application/json", json(map("id", "/subscriptions/" + subscription, "subscriptionId", subscription, "displayName", "Subscription",
				"state", "Enabled")));
		} else if (parts.length == 4 && "locations".equals(parts[3])) {
			List<Object> locations = new ArrayList<Object>();
			for (String name : AZURE_REGIONS)
				locations.add(map("id", "/subscriptions/" + subscription + "/locations/" + name, "name", name, "displayName", name));
			send(exchange, 200, "application/json", json(map("value", locations)));
		} else if ("PUT".equals(method)) {
			Map<String, Object> resource = body.isEmpty() ? new LinkedHashMap<String, Object>() : asMap(fromJson(JsonNode.parser().parse(body)));
			Map<String, Object> properties = resource.containsKey("properties") ? asMap(resource.get("properties")) : new LinkedHashMap<String, Object>();
			// A PUT completes at once with provisioningState Succeeded, with no long-running
			// operation to poll. The body is stored without validation, even when its resource
			// group was never created, unlike Resource Manager.
			properties.put("provisioningState", "Succeeded");
			if (path.contains("/publicIPAddresses/"))
				properties.put("ipAddress", "127.0.0.1");
			if (path.contains("/virtualMachines/"))
				properties.put("vmId", UUID.randomUUID().toString());
			resource.put("properties", properties);
			resource.put("id", path);
			resource.put("name", parts[parts.length - 1]);
			boolean created = _resources.put(path.toLowerCase(), resource) == null;
			send(exchange, created ? 201 : 200, "application/json", json(resource));
		} else if ("DELETE".equals(method)) {
			boolean found = false;
			for (String id : new ArrayList<String>(_resources.keySet()))
				if (id.equals(path.toLowerCase()) || id.startsWith(path.toLowerCase() + "/"))
					found |= _resources.remove(id) != null;
			send(exchange, found ? 200 : 204, "application/json", new byte[0]);
		} else {
			Object resource = _resources.get(path.toLowerCase());
			if (resource == null)
				azureError(exchange, 404, "ResourceNotFound", "The resource '" + path + "' was not found.");
			else
				send(exchange, 200, "application/json", json(resource));
		}
	}

	private void azureError(HttpExchange exchange, int status, String code, String message) throws IOException {
		send(exchange, status, "application/json", json(map("error", map("code", code, "message", message))));
	}

	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2)
			map.put((String) pairs[i], pairs[i + 1]);
		return map;
	}

	private static Object fromJson(JsonNode node) {
		if (node.isObject()) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, JsonNode> field : node.asObject().entrySet())
				map.put(field.getKey(), fromJson(field.getValue()));
			return map;
		}
		if (node.isArray()) {
			List<Object> list = new ArrayList<Object>();
			for (JsonNode item : node.asArray())
				list.add(fromJson(item));
			return list;
		}
		if (node.isNull())
			return null;
		if (node.isBoolean())
			return node.asBoolean();
		if (node.isNumber())
			return Double.valueOf(node.asNumber());
		return node.asString();
	}

	private static byte[] json(Object value) {
		StringBuilder out = new StringBuilder();
		writeJson(out, value);
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void writeJson(StringBuilder out, Object value) {
		if (value instanceof Map) {
			out.append('{');
			String separator = "";
			for (Map.Entry<String, Object> entry : asMap(value).entrySet()) {
				out.append(separator);
				writeJson(out, entry.getKey());
				out.append(':');
				writeJson(out, entry.getValue());
				separator = ",";
			}
			out.append('}');
		} else if (value instanceof List) {
			out.append('[');
			String separator = "";
			for (Object item : (List<?>) value) {
				out.append(separator);
				writeJson(out, item);
				separator = ",";
			}
			out.append(']');
		} else if (value instanceof Number || value instanceof Boolean || value == null)
			out.append(value);
		else
			out.append('"').append(value.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
	}

	// ---- common ----

	private static Map<String, String> form(String body) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	/** The access key id of the request's signature (Credential=KEY/date/region/service/aws4_request). */
	private static String accessKey(HttpExchange exchange) {
		Matcher m = CREDENTIAL.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
		return m.find() ? m.group(1) : null;
	}

	private static String region(HttpExchange exchange) {
		Matcher m = CREDENTIAL.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
		return m.find() ? m.group(2) : "us-east-1";
	}

	/** The service the request is signed for (Credential=KEY/date/region/service/aws4_request), or null. */
	private static String service(HttpExchange exchange) {
		Matcher m = CREDENTIAL.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
		return m.find() ? m.group(3) : null;
	}

	/** The 12-digit account the key belongs to; a session key belongs to its role's account. */
	private String accountOf(String key) {
		String session = key == null ? null : _sessions.get(key);
		if (session != null)
			return session.split(":")[4];
		return String.format("%012d", Math.abs((long) String.valueOf(key).hashCode()) % 1000000000000L);
	}

	private static String hex(long value, int digits) {
		String hex = Long.toHexString(value & 0xffffffffffffL);
		return "0".repeat(Math.max(0, digits - hex.length())) + hex;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/]+)/[^/]+/([^/]+)/([^/]+)/");
	private static final CBORFactory CBOR = new CBORFactory();
	private static final AtomicLong _ids = new AtomicLong(0x5e3a00);
	private static final int MAX_INSTANCES = 20;
	private static final String DEBIAN = "136693071363";
	private static final String[] EC2_METRICS = { "CPUUtilization", "NetworkIn", "NetworkOut", "DiskReadBytes", "DiskWriteBytes" };
	private static final String[] REGIONS = { "us-east-1", "us-east-2", "us-west-1", "us-west-2", "ca-central-1", "sa-east-1", "eu-west-1", "eu-west-2",
		"eu-west-3", "eu-central-1", "eu-north-1", "ap-northeast-1", "ap-northeast-2", "ap-southeast-1", "ap-southeast-2", "ap-south-1" };
	private static final String[] AZURE_REGIONS = { "eastus", "eastus2", "centralus", "westus", "westus2", "canadacentral", "brazilsouth", "northeurope",
		"westeurope", "uksouth", "francecentral", "germanywestcentral", "japaneast", "southeastasia", "australiaeast", "centralindia" };

	private HttpServer _server;
	private final Map<String, Account> _accounts = new ConcurrentHashMap<String, Account>();
	/** session key -> assumed-role ARN */
	private final Map<String, String> _sessions = new ConcurrentHashMap<String, String>();
	private final List<String> _tokens = new java.util.concurrent.CopyOnWriteArrayList<String>();
	private final Map<String, Object> _resources = new ConcurrentHashMap<String, Object>();
	/** bucket/key -> the object's content */
	private final Map<String, byte[]> _objects = new ConcurrentHashMap<String, byte[]>();
}

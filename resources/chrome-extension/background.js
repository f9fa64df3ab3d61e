// Reports to the recorder on this machine: the recorder writes its address into recorder.json
// beside this script before it launches the browser. Each message is posted to that address
// followed by its kind (RecordingStatus, HttpTransaction), as JSON.
const recorder = fetch(chrome.runtime.getURL("recorder.json")).then(r => r.json()).then(c => c.url);

function send(type, message) {
	message.time = Date.now();
	return recorder.then(url => fetch(url + type, {
		method: "POST",
		headers: { "Content-Type": "application/json" },
		body: JSON.stringify(message)
	})).catch(() => {});
}

function ownMessage(url) {
	return recorder.then(base => url.startsWith(base));
}

send("RecordingStatus", { status: "ready", version: chrome.runtime.getManifest().version });

// A top-level navigation starts a new page of the recording.
chrome.webNavigation.onBeforeNavigate.addListener(details => {
	if (details.frameId === 0 && /^https?:/.test(details.url))
		send("HttpTransaction", { url: details.url, navigation: true });
});

// Each request the browser sends to the network, which the recording proxy should see.
chrome.webRequest.onSendHeaders.addListener(details => {
	ownMessage(details.url).then(own => {
		if (!own && details.tabId >= 0)
			send("HttpTransaction", { url: details.url, method: details.method, resourceType: details.type, navigation: false });
	});
}, { urls: ["http://*/*", "https://*/*"] });

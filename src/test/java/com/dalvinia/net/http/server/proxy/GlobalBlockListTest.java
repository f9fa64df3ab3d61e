package com.dalvinia.net.http.server.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlobalBlockListTest {

	@Test
	void savedListsAreReadBackAndUnsavedEditsDropped(@TempDir Path dir) throws Exception {
		File domains = dir.resolve("sub/domains.properties").toFile();
		File urls = dir.resolve("urls.properties").toFile();
		GlobalBlockList list = new GlobalBlockList(domains, urls);
		assertTrue(list.getDomainList().isEmpty());

		list.getDomainList().setProperty("ads.example.com", "BLOCK");
		list.saveDomainList();
		list.getURLList().setProperty("http://x/track", "BLOCK");
		list.loadFromFile();

		assertEquals("BLOCK", list.getDomainList().getProperty("ads.example.com"));
		assertTrue(list.getURLList().isEmpty());
		assertEquals(1, new GlobalBlockList(domains, urls).getDomainList().size());
	}
}

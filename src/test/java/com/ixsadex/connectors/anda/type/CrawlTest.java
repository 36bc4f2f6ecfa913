/*
 * Runs Crawl.main end to end against a GoogleDriveStub that serves a temporary folder on a free
 * loopback port, and captures everything main prints. It checks that a file in a subfolder is
 * printed under its stub id with its content. It also checks that the printed fields show
 * driveMimeType_s instead of driveMimeType.
 */
package com.ixsadex.connectors.anda.type;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import googledrive.GoogleDriveStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrawlTest {

  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void printsEveryFileWithItsMappedFieldsAndContent() throws Exception {
    Path sub = folder.newFolder("sub").toPath();
    Files.write(sub.resolve("c.txt"), "charlie".getBytes(StandardCharsets.UTF_8));
    // These credentials match the clientID, clientSecret and refreshToken passed to main, so the
    // token exchange succeeds.
    HttpServer server = GoogleDriveStub.start(0, folder.getRoot().toPath(), "client", "secret", "refresh");
    String url = "http://localhost:" + server.getAddress().getPort() + "/";
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // The finally block restores System.out and stops the server even if main throws.
    PrintStream out = System.out;
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      Crawl.main(new String[] {"startLinks=root", "clientID=client", "clientSecret=secret",
                               "refreshToken=refresh", "rootURL=" + url, "tokenServerURL=" + url + "token"});
    } finally {
      System.setOut(out);
      server.stop(0);
    }
    String document = printed.toString("UTF-8");
    assertTrue(document.contains("Document " + GoogleDriveStub.id("sub/c.txt")));
    assertTrue(document.contains("  driveMimeType_s: "));
    assertFalse(document.contains("  driveMimeType: "));
    assertTrue(document.contains("  content: charlie"));
  }

}

/*
 * Tests GoogleDriveFS against one GoogleDriveStub started for the whole class. The stub serves a
 * temporary folder holding two plain files, a subfolder with a third, and three files whose
 * .gapps- suffix makes the stub present them as Google-native items. A single filesystem, opened
 * with the right refresh token, is shared by all tests, so the tests only read. A separate
 * filesystem with a bad token covers refusal.
 */
package crawler.common.filesystem.impl;

import static googledrive.GoogleDriveStub.id;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;

import googledrive.GoogleDriveStub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GoogleDriveFSTest {

  @ClassRule
  public static final TemporaryFolder FOLDER = new TemporaryFolder();

  private static HttpServer server;
  private static FS fs;

  @BeforeClass
  public static void startStandIn() throws Exception {
    write("a.txt", "alpha");
    write("b.txt", "bravo");
    write("sub/c.txt", "charlie");
    // The stub lists this file as an application/vnd.google-apps.document titled report, and
    // serves these bytes as its export.
    write("report.gapps-document", "%PDF report");
    write("place.gapps-map", "map");
    write("tune.gapps-music", "music");
    server = GoogleDriveStub.start(0, FOLDER.getRoot().toPath(), "client", "secret", "refresh");
    fs = create("refresh");
    fs.open();
  }

  @AfterClass
  public static void stopStandIn() {
    fs.shutdown();
    server.stop(0);
  }

  private static void write(String name, String content) throws IOException {
    Path path = FOLDER.getRoot().toPath().resolve(name);
    Files.createDirectories(path.getParent());
    Files.write(path, content.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Builds the same configuration Crawl does but skips validateConfig and leaves opening to the
   * caller.
   */
  private static FS create(String refreshToken) throws Exception {
    Map<String, Object> global = new HashMap<>();
    global.put("startLinks", new String[] {"root"});
    Map<String, Object> settings = new HashMap<>();
    settings.put(GoogleDriveFS.CLIENT_ID_PROP, "client");
    settings.put(GoogleDriveFS.CLIENT_SECRET_PROP, "secret");
    settings.put(GoogleDriveFS.REFRESH_TOKEN_PROP, refreshToken);
    String url = "http://localhost:" + server.getAddress().getPort() + "/";
    settings.put("rootURL", url);
    settings.put("tokenServerURL", url + "token");
    FS created = new GoogleDriveFS();
    created.init(new CrawlConfig(global).view(settings));
    return created;
  }

  @Test
  public void browsesFolders() throws Exception {
    assertTrue(fs.isDirectory("root"));
    assertFalse(fs.isDirectory(id("sub/c.txt")));
    // Root holds a.txt, b.txt, sub and the three suffixed files, six items in all. The stub
    // returns two per page, so this count needs all three pages.
    assertEquals(6, fs.getDirectoryListing("root").length);
    assertEquals(id("sub"), fs.getParent(id("sub/c.txt")));
    // The stub gives the root folder no parent reference.
    assertNull(fs.getParent("root"));
    assertTrue(fs.exists(id("b.txt")));
    // The id decodes to a path that does not exist, so the stub answers 404.
    assertFalse(fs.exists(id("missing.txt")));
  }

  @Test
  public void tellsFileInfo() throws Exception {
    Path a = FOLDER.getRoot().toPath().resolve("a.txt");
    assertEquals(5, fs.getLength(id("a.txt")));
    // Google-native items carry no file size in the stub, so the length is 0.
    assertEquals(0, fs.getLength(id("report.gapps-document")));
    assertEquals(Files.getLastModifiedTime(a).toMillis(), fs.getLastModified(id("a.txt")));
    Map<String, FS.Metadata> metadata = fs.getMetadata(id("report.gapps-document"));
    assertEquals("report", metadata.get("title").value);
    assertEquals("application/vnd.google-apps.document", metadata.get("driveMimeType").value);
  }

  @Test
  public void readsFilesAndExports() throws Exception {
    assertEquals("alpha", new String(fs.read(id("a.txt")), StandardCharsets.UTF_8));
    byte[] bytes = new byte[5];
    // The buffer is sized exactly to bravo's five bytes.
    fs.read(id("b.txt"), bytes);
    assertEquals("bravo", new String(bytes, StandardCharsets.UTF_8));
    // For a Google-native item, the stub's export returns the file's own bytes.
    assertEquals("%PDF report", new String(fs.read(id("report.gapps-document")), StandardCharsets.UTF_8));
    // The stub offers identical PDF and PNG exports for the document, map and music items. The
    // differing results therefore come from how GoogleDriveFS treats each MIME type.
    assertEquals(0, fs.read(id("place.gapps-map")).length);
    FSException e = assertThrows(FSException.class, () -> fs.read(id("tune.gapps-music")));
    assertTrue(e.getCause().getMessage().contains("unknown MIME-type"));
  }

  @Test
  public void refusesAWrongRefreshTokenAndReadsBeforeOpen() throws Exception {
    // This filesystem is initialised but never successfully opened. The stub's token endpoint
    // answers 400 invalid_grant for the wrong refresh token.
    FS refused = create("wrong");
    assertThrows(FSException.class, () -> refused.read(id("a.txt")));
    FSException e = assertThrows(FSException.class, refused::open);
    assertEquals("Failed to test access to Google Drive", e.getMessage());
    // A failed open leaves the filesystem closed.
    assertFalse(refused.isOpen());
  }

}

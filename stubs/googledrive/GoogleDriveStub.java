// A stand-in for Google Drive (API v2) and its OAuth token server, which this machine cannot reach:
// a small HTTP server on loopback that serves a local folder as a Drive. It is no part of the product.
package googledrive;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;

public class GoogleDriveStub implements HttpHandler {

  private static final String GOOGLE_APPS_MIME_TYPE = "application/vnd.google-apps.";
  private static final String GOOGLE_APPS_SUFFIX = ".gapps-";
  /**
   * Children come back two per page whatever maxResults the client asks for, whereas Google Drive
   * honours maxResults.
   */
  private static final int PAGE_SIZE = 2;
  private static final JsonFactory JSON = new JacksonFactory();

  private final Path folder;
  private final String[] credentials;
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();

  private GoogleDriveStub(Path folder, String[] credentials) {
    this.folder = folder;
    this.credentials = credentials;
  }

  /** Port 0 takes a free one; credentials: client ID, client secret, refresh token. */
  public static HttpServer start(int port, Path folder, String... credentials) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", new GoogleDriveStub(folder, credentials));
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), Paths.get(args[1]), Arrays.copyOfRange(args, 2, 5));
    System.out.println("Serving " + args[1] + " as a Google Drive at http://localhost:" + args[0] + "/");
  }

  public static String id(String relativePath) {
    return relativePath.isEmpty()
           ? "root"
           : Base64.getUrlEncoder().withoutPadding().encodeToString(relativePath.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    // /token, /drive/v2/files/{id}, /drive/v2/files/{id}/children and /drive/v2/files/{id}/content
    String[] parts = exchange.getRequestURI().getPath().split("/");
    String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    Path path = parts.length > 4 ? resolve(parts[4]) : null;
    int status = 200;
    String json = "{}";
    byte[] body = null;
    if ("token".equals(parts[1])) {
      Map<String, String> form = new HashMap<>();
      for (String pair : IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8).split("&")) {
        String[] nameAndValue = pair.split("=", 2);
        form.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], "UTF-8"));
      }
      String[] given = {form.get("client_id"), form.get("client_secret"), form.get("refresh_token")};
      if ("refresh_token".equals(form.get("grant_type")) && Arrays.equals(credentials, given)) {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        // Tokens issued here never expire: each stays in the set for the server's life despite
        // expires_in. Google's OAuth server stops accepting an access token once it expires.
        json = "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
      } else {
        status = 400;
        json = "{\"error\":\"invalid_grant\"}";
      }
    } else if (!tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
      status = 401;
    } else if (null == path) {
      status = 404;
    } else if (5 == parts.length) {
      json = JSON.toString(item(path, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/drive/v2/files/"));
    } else if ("children".equals(parts[5])) {
      json = JSON.toString(children(path, exchange.getRequestURI().getQuery()));
    } else {
      body = Files.readAllBytes(path);
    }
    if (null == body) {
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
      body = json.getBytes(StandardCharsets.UTF_8);
    }
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  private Path resolve(String id) {
    try {
      Path path = "root".equals(id)
                  ? folder
                  : folder.resolve(new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
      return Files.exists(path) ? path : null;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  private String id(Path path) {
    return id(folder.relativize(path).toString());
  }

  private File item(Path path, String base) throws IOException {
    BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
    String title = String.valueOf(path.getFileName());
    File item = new File()
      .setId(id(path))
      .setTitle(title)
      .setModifiedDate(new DateTime(attributes.lastModifiedTime().toMillis()))
      .setCreatedDate(new DateTime(attributes.creationTime().toMillis()))
      .setOwnerNames(Collections.singletonList(Files.getOwner(path).getName()));
    if (!path.equals(folder)) {
      item.setParents(Collections.singletonList(new ParentReference().setId(id(path.getParent()))));
    }
    String content = base + item.getId() + "/content";
    int suffix = title.lastIndexOf(GOOGLE_APPS_SUFFIX);
    if (attributes.isDirectory()) {
      item.setMimeType(GOOGLE_APPS_MIME_TYPE + "folder");
    } else if (suffix >= 0) {
      // a Google-native item: its exports serve the file's own bytes
      Map<String, String> exportLinks = new HashMap<>();
      exportLinks.put("application/pdf", content);
      exportLinks.put("image/png", content);
      item.setTitle(title.substring(0, suffix))
        .setMimeType(GOOGLE_APPS_MIME_TYPE + title.substring(suffix + GOOGLE_APPS_SUFFIX.length()))
        .setExportLinks(exportLinks);
    } else {
      String mimeType = Files.probeContentType(path);
      item.setMimeType(null == mimeType ? "application/octet-stream" : mimeType)
        .setDownloadUrl(content)
        .setFileSize(attributes.size());
    }
    return item;
  }

  private ChildList children(Path directory, String query) throws IOException {
    List<ChildReference> items;
    try (Stream<Path> listing = Files.list(directory)) {
      items = listing.sorted().map(path -> new ChildReference().setId(id(path))).collect(Collectors.toList());
    }
    // The page token is a plain start index, and any other query parameter, such as q, is ignored.
    // Drive v2 filters the children list by q.
    int start = null == query ? 0 : Integer.parseInt(query.replace("pageToken=", ""));
    ChildList children = new ChildList().setItems(items.subList(start, Math.min(start + PAGE_SIZE, items.size())));
    if (start + PAGE_SIZE < items.size()) {
      children.setNextPageToken(String.valueOf(start + PAGE_SIZE));
    }
    return children;
  }

}

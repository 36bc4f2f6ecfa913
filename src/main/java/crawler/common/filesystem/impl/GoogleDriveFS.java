/*
 * Exposes Google Drive through the crawler's FS interface, using Drive file IDs as paths. init
 * only copies OAuth credentials and optional endpoint overrides from config, so it must run before
 * open. open then builds an authorised Drive client and probes the first startLinks entry before
 * setting the open flag, and close clears the cache and resets that flag. Every lookup goes
 * through getItem, which keeps Drive File records in a synchronized LRU map, so metadata, listing
 * and reads share one fetch per ID. Reads resolve a download URL, fall back to export links for
 * native Drive formats, and fetch the body through the Drive client's authorised request factory.
 */
package crawler.common.filesystem.impl;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import crawler.common.ComponentInitException;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.Property;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.FSException;
import crawler.common.filesystem.FSUtils;
import crawler.common.util.LRUCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link FS} for managing files in Google Drive. It is important to note that a {@link File} in
 * Google Drive does not equate to a File from a POSIX-compliant, non-virtual filesystem. For example,
 * Google Spreadsheets are considered files according to the API for the Google Drive FS. 
 */
public class GoogleDriveFS implements FS {

  private static final Logger LOG = LoggerFactory.getLogger(GoogleDriveFS.class);

  @Property(title = "Google Drive OAuth Client ID", type = Property.Type.STRING)
  public static final String CLIENT_ID_PROP = "clientID";
  @Property(title = "Google Drive OAuth Client Secret", type = Property.Type.SECRET)
  public static final String CLIENT_SECRET_PROP = "clientSecret";
  @Property(title = "Google Drive OAuth Refresh Token", type = Property.Type.SECRET)
  public static final String REFRESH_TOKEN_PROP = "refreshToken";

  /**
   * isDirectory compares an item's MIME type with this value, so only Drive folders count as
   * directories.
   */
  private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
  private static final String DOCUMENT_MIME_TYPE = "application/vnd.google-apps.document";
  private static final String DRAWING_MIME_TYPE = "application/vnd.google-apps.drawing";
  private static final String FORM_MIME_TYPE = "application/vnd.google-apps.form";
  private static final String PHOTO_MIME_TYPE = "application/vnd.google-apps.photo";
  private static final String PRESENTATION_MIME_TYPE = "application/vnd.google-apps.presentation";
  private static final String SPREADSHEET_MIME_TYPE = "application/vnd.google-apps.spreadsheet";
  private static final String MAP_MIME_TYPE = "application/vnd.google-apps.map";

  /**
   * Kept after init because open reads the global startLinks list from it for the access probe.
   */
  private CrawlConfig.View config;
  /**
   * volatile because isOpen reads it without a lock, while open and close write it under the
   * instance lock.
   */
  private volatile boolean opened;

  private String clientID;
  private String clientSecret;
  private String refreshToken;
  /**
   * rootURL and tokenServerURL are optional; open uses the library's default endpoints when either
   * is null.
   */
  private String rootURL;
  private String tokenServerURL;

  private Drive drive;
  /**
   * Keyed by Drive ID. Entries are never refreshed individually; close clears the whole map.
   */
  private Map<String, File> itemCache;

  @Override
  public void init(CrawlConfig.View<FS> config) throws ComponentInitException {
    this.config = config;

    clientID = this.config.getString(CLIENT_ID_PROP);
    clientSecret = this.config.getString(CLIENT_SECRET_PROP);
    refreshToken = this.config.getString(REFRESH_TOKEN_PROP);
    rootURL = this.config.getString("rootURL");
    tokenServerURL = this.config.getString("tokenServerURL");

    itemCache = Collections.synchronizedMap(new LRUCache());
  }

  @Override
  public synchronized void open() throws FSException {
    FSUtils.checkOpen(this, false);

    HttpTransport httpTransport = new NetHttpTransport();
    JsonFactory jsonFactory = new JacksonFactory();
    GoogleCredential credential = new GoogleCredential.Builder()
      .setTransport(httpTransport)
      .setJsonFactory(jsonFactory)
      .setClientSecrets(clientID, clientSecret)
      .setTokenServerEncodedUrl(null == tokenServerURL ? GoogleOAuthConstants.TOKEN_SERVER_URL : tokenServerURL)
      .build();
    // The credential holds no access token yet; the client library uses this refresh token to
    // obtain one on the first request.
    credential.setRefreshToken(refreshToken);
    drive = new Drive.Builder(httpTransport, jsonFactory, credential)
      .setApplicationName("AndaGoogleDrive")
      .setRootUrl(null == rootURL ? Drive.DEFAULT_ROOT_URL : rootURL)
      .build();

    // permit404 is true here, so a missing start item comes back as null without failing; only
    // other errors such as authentication or network failures abort the open.
    try {
      // test by getting the first startLink
      getItem(config.getGlobalStringArray("startLinks")[0], true);
    } catch (FSException e) {
      throw new FSException("Failed to test access to Google Drive", e);
    }

    // Set only after the probe succeeds, so a failed open leaves the filesystem reported as
    // closed.
    opened = true;
  }

  @Override
  public synchronized void close() throws FSException {
    if (isOpen()) {
      // The null check lets close run safely on an instance whose init never ran.
      if (null != itemCache) {
        itemCache.clear();
      }
      opened = false;
    }
  }

  @Override
  public void shutdown() {
    if (isOpen()) {
      try {
        close();
      } catch (FSException e) {
        LOG.warn("Failed to close the filesystem", e);
      }
    }
  }

  @Override
  public String getFileSeparator() {
    // Drive IDs are flat and opaque, so no separator is used to join or split paths.
    return "";
  }

  @Override
  public String getScheme() {
    return "googledrive";
  }

  @Override
  public String getAbsolutePath(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    return path;
  }

  @Override
  public boolean exists(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    // A 404 gives false; any other retrieval failure still throws.
    return null != getItem(path, true);
  }

  @Override
  public String getName(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    return path;
  }

  @Override
  public String getParent(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    // Only the first parent is reported, even if an item has several; an item with no parents
    // gives null.
    List<ParentReference> parents = getItem(path, false).getParents();
    return (null == parents || parents.size() <= 0)
           ? null
           : parents.get(0).getId();
  }

  @Override
  public boolean isDirectory(String path) throws FSException {
    FSUtils.checkOpen(this, true);
    return getItem(path, false).getMimeType().equals(FOLDER_MIME_TYPE);
  }

  @Override
  public boolean isOpen() {
    return opened;
  }

  @Override
  public String[] getDirectoryListing(String directoryPath) throws FSException {
    FSUtils.checkOpen(this, true);

    List<String> listing = new ArrayList<>();
    // Fetches the item (or reuses the cached copy) to reject non-folders before calling the
    // children endpoint.
    if (!isDirectory(directoryPath)) {
      throw new FSException("'" + directoryPath + "' is not a directory");
    }

    try {
      Drive.Children.List req = drive.children().list(directoryPath);
      // Pages through the results: each response's next-page token is set on the same request, and
      // the loop stops when the token is null or empty. For example, three pages give three
      // execute calls, and the last response carries no token.
      do {
        ChildList children = req.execute();
        for (ChildReference child : children.getItems()) {
          listing.add(child.getId());
        }
        req.setPageToken(children.getNextPageToken());
      } while (null != req.getPageToken() && req.getPageToken().length() > 0);
    } catch (IOException e) {
      throw new FSException("Failed to list directory '" + directoryPath + "'", e);
    }

    return listing.toArray(new String[listing.size()]);
  }

  @Override
  public long getLastModified(String path) throws FSException {
    // DateTime.getValue converts Drive's RFC 3339 timestamp to epoch milliseconds.
    return getItem(path, false).getModifiedDate().getValue();
  }

  @Override
  public int getLength(String filePath) throws FSException {
    Long size = getItem(filePath, false).getFileSize();
    // A null size becomes 0 instead of throwing.
    return null == size ? 0 : size.intValue();
  }

  @Override
  public Map<String, Metadata> getMetadata(String path) throws FSException {
    File f = getItem(path, false);

    Map<String, Metadata> metadata = new HashMap<>();
    // owner and acls are always added, even when their values are null; the entries below are
    // added only when present.
    metadata.put("owner", new Metadata(f.getOwnerNames(), List.class));
    metadata.put("acls", new Metadata(f.getPermissions(), List.class));

    DateTime created = f.getCreatedDate();
    if (null != created) {
      metadata.put("created", new Metadata(created.toStringRfc3339(), String.class));
    }
    String title = f.getTitle();
    if (null != title) {
      metadata.put("title", new Metadata(title, String.class));
    }
    String description = f.getDescription();
    if (null != description) {
      metadata.put("description", new Metadata(description, String.class));
    }
    String driveMimeType = f.getMimeType();
    if (null != driveMimeType) {
      // GoogleDriveAndaType's mapping rule later moves this key to driveMimeType_s.
      metadata.put("driveMimeType", new Metadata(driveMimeType, String.class));
    }

    return metadata;
  }

  @Override
  public byte[] read(String filePath) throws FSException {
    FSUtils.checkOpen(this, true);

    File f = getItem(filePath, false);
    HttpResponse resp = null;
    // 5120 is only the starting capacity; the stream grows as the body is copied in.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(5120);
    try {
      String downloadURL = getDownloadURL(f);
      // A null URL, as for maps, skips the download and returns an empty array.
      if (null != downloadURL) {
        resp = drive.getRequestFactory()
                .buildGetRequest(new GenericUrl(downloadURL))
                .execute();
        IOUtils.copy(resp.getContent(), baos);
      }
    } catch (IOException e) {
      throw new FSException("Failed to read() '" + filePath + "'", e);
    } finally {
      // Frees the HTTP connection once the body is copied; a failure here is ignored because the
      // data is already in memory.
      if (null != resp) {
        try {
          resp.disconnect();
        } catch (IOException e) {
          // pass
        }
      }
    }

    return baos.toByteArray();
  }

  @Override
  public void read(String filePath, byte[] bytes) throws FSException {
    FSUtils.checkOpen(this, true);

    File f = getItem(filePath, false);
    HttpResponse resp = null;
    try {
      String downloadURL = getDownloadURL(f);
      if (null != downloadURL) {
        resp = drive.getRequestFactory()
                .buildGetRequest(new GenericUrl(downloadURL))
                .execute();
        // readFully fills the whole array and throws an IOException, wrapped below, if the body is
        // shorter than the array. When there is no download URL the array is left untouched.
        IOUtils.readFully(resp.getContent(), bytes);
      }
    } catch (IOException e) {
      throw new FSException("Failed to read() '" + filePath + "'", e);
    } finally {
      if (null != resp) {
        try {
          resp.disconnect();
        } catch (IOException e) {
          // pass
        }
      }
    }
  }

  private File getItem(String id, boolean permit404) throws FSException {
    // A cache hit skips the network entirely.
    File f = itemCache.get(id);
    if (null == f) {
      try {
        f = drive.files().get(id).execute();
        if (null != f) {
          // Only successful lookups are cached, so repeated checks on a missing ID query Drive
          // each time.
          itemCache.put(id, f);
        } else if (!permit404) {
          // Thrown inside the try block so the catch below wraps it in an FSException like any
          // transport error.
          throw new IOException("Null file object returned from Google Drive for '" + id + "'");
        }
      } catch (IOException e) {
        // A 404 is turned into null only when the caller allows it; otherwise it becomes an
        // FSException like any other failure.
        if (e instanceof HttpResponseException && ((HttpResponseException)e).getStatusCode() == 404 && permit404) {
          return null;
        }
        throw new FSException("Failed to retrieve '" + id + "' from Google Drive", e);
      }
    }
    return f;
  }

  private String getDownloadURL(File file) throws IOException {
    // A direct download URL, when Drive supplies one, takes priority over any export format.
    String downloadURL = file.getDownloadUrl();
    if (null == downloadURL) {
      switch (file.getMimeType()) {
        case DOCUMENT_MIME_TYPE:
        case DRAWING_MIME_TYPE:
        case FORM_MIME_TYPE:
        case PRESENTATION_MIME_TYPE:
        case SPREADSHEET_MIME_TYPE: {
          // documents have no direct download; they are exported as PDF instead
          downloadURL = file.getExportLinks().get("application/pdf");
          break;
        }
        case PHOTO_MIME_TYPE: {
          // photos are exported as PNGs before being downloaded
          downloadURL = file.getExportLinks().get("image/png");
          break;
        }
        case MAP_MIME_TYPE: {
          // maps have no export, so nothing is downloaded
          break;
        }
        default: {
          throw new FSException("Unable to read() '" + file.getId() + "'; unknown MIME-type: " + file.getMimeType());
        }
      }
    }
    return downloadURL;
  }

  @Override
  public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {

  }

}

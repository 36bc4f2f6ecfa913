package crawler.common.config;

import java.util.Map;

/**
 * A crawl's configuration: its global settings, and a {@link View} of them for each component.
 */
public class CrawlConfig {

  private final Map<String, Object> global;

  public CrawlConfig(Map<String, Object> global) {
    this.global = global;
  }

  /**
   * T is not checked. The view keeps the settings map itself, not a copy.
   */
  public <T> View<T> view(Map<String, Object> settings) {
    return new View<>(settings);
  }

  public class View<T> {
    private final Map<String, Object> settings;

    private View(Map<String, Object> settings) {
      this.settings = settings;
    }

    public String getString(String name) {
      return (String) settings.get(name);
    }

    /**
     * Gives null when the name is absent, and throws ClassCastException if the value is not a
     * String[].
     */
    public String[] getGlobalStringArray(String name) {
      return (String[]) global.get(name);
    }
  }

}

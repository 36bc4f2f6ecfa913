package crawler.common.config.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the name of a component's setting, with the title and type that a form shows it by.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

  /**
   * Runtime retention lets forms read it by reflection. It goes on fields only.
   */
  String title();

  Type type();

  enum Type {
    STRING,
    SECRET
  }

}

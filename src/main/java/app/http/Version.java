/*
 * Builds the dotted version name by joining the three integer parts, giving "1.24.0" with the
 * values set here.
 */
package app.http;

abstract public class Version {

  public static final Integer MAJOR = 1;
  public static final Integer MINOR = 24;
  public static final Integer PATCH = 0;

  public static final String VERSION_NAME = new StringBuilder().append(MAJOR).append(".").append(MINOR).append(".").append(PATCH).toString();

}

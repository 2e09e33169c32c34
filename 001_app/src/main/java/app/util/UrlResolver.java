/*
 * Finds a resource as a URL by trying several sources in order and returning the first hit, or
 * null. Security and URL-format errors are swallowed and count as misses.
 */
package app.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlResolver {
  private UrlResolver() {
  }

  /**
   * Example: if the system property named by uri holds conf/a.properties, that value is tried in
   * the user home, on the class path, as a readable file and as a URL before homeFileName or
   * resourceName is consulted.
   */
  public static URL resolve(final String uri, final String homeFileName, final String resourceName) {
    URL getSystemPropertiesUrl = null;
    if (uri != null) {
      getSystemPropertiesUrl = fromSystemProperty(uri);
    }
    if (getSystemPropertiesUrl == null && homeFileName != null) {
      getSystemPropertiesUrl = fromUserHome(homeFileName);
    }
    if (getSystemPropertiesUrl == null && resourceName != null) {
      getSystemPropertiesUrl = fromClassLoader(resourceName);
    }
    return getSystemPropertiesUrl;
  }

  public static URL fromUserHome(final String fileName) {
    try {
      final String userHome = System.getProperty("user.home");
      return fromFile(userHome + File.separatorChar + fileName);
    } catch (final SecurityException ase) {
      // IGNORE
    }
    return null;
  }

  public static URL fromClassLoader(final String resourceName) {
    return new UrlResolver().getClass().getClassLoader().getResource(resourceName);
  }

  public static URL parseUrl(final String url) {
    try {
      return new URL(url);
    } catch (final MalformedURLException me) {
      // IGNORE
    }
    return null;
  }

  public static URL fromFile(final String fileName) {
    try {
      final File file = new File(fileName);
      // Only readable files count, so a path that does not exist yet yields null.
      if (file.canRead()) {
        return file.toURL();
      } else {
        return null;
      }
    } catch (final MalformedURLException me) {
      // IGNORE
    }
    return null;
  }

  public static URL fromSystemProperty(final String property) {
    try {
      final String s = System.getProperty(property);
      if (s == null) {
        return null;
      }
      // The value is not looked up again as a property name, so one property cannot redirect to
      // another.
      return findUrl(s, false);
    } catch (final SecurityException ase) {
      // IGNORE
    }
    return null;
  }

  public static URL find(final String resource) {
    return findUrl(resource, true);
  }

  private static URL findUrl(final String resource, final boolean parseProperty) {
    URL result = null;
    if (parseProperty) {
      result = fromSystemProperty(resource);
    }
    if (result == null) {
      result = fromUserHome(resource);
    }
    if (result == null) {
      result = fromClassLoader(resource);
    }
    // A readable path relative to the working directory is tried after the user home and the class
    // path, and a literal URL string is tried last.
    if (result == null) {
      result = fromFile(resource);
    }
    if (result == null) {
      result = parseUrl(resource);
    }
    return result;
  }
}

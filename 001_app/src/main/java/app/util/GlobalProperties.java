/*
 * Holds application settings in one shared Properties map, reached through getInstance and
 * replaceable by a subclass through install. Objects register a PropertyHandler under a selector,
 * and load, store and their All variants hand that handler this map and the converter. Every write
 * ends in put, which turns non-string values into strings and notifies change listeners.
 * loadDefault and storeDefault read and write the file that UrlResolver locates from profile,
 * homeFileName and resourceName.
 */
package app.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

public class GlobalProperties extends Properties {
  private PropertyChangeSupport changeSupport;
  
  /**
   * Created eagerly, and install rejects null, so getInstance never returns null; callers keep
   * whichever object they fetched before a swap.
   */
  private static GlobalProperties instance = new GlobalProperties();
  
  /**
   * Weak keys: an entry lasts only while something else strongly references the selector, and a
   * handler that references its own selector keeps the entry alive.
   */
  private Map handlers;
  
  /**
   * Passed to UrlResolver as a system property name, so by default the property named profile is
   * consulted first.
   */
  private String profile = "profile"; 

  private String homeFileName;

  private String resourceName;

  private File file;

  private DefaultPropertyConverter converter;

  private GlobalProperties() {
    getConverter();
    changeSupport = new PropertyChangeSupport(this);
    // the selectors are only weakly referenced
    handlers = new WeakHashMap();
  }

  protected static void install(final GlobalProperties instance) {
    if(instance != null) {
      GlobalProperties.instance = instance;
    } else {
      throw new NullPointerException("Cannot install null instance.");
    }
  }

  public void addHandler(final Object selector, final PropertyHandler value) {
    handlers.put(selector, value);
  }

  public void load(final Object selector) {
    // The lookup uses the selector's equals and hashCode; an unregistered selector makes this a
    // no-op.
    final PropertyHandler h = (PropertyHandler) handlers.get(selector);
    if (h != null) {
      h.load(selector, this, converter);
    }
  }

  public void store(final Object selector) {
    final PropertyHandler h = (PropertyHandler) handlers.get(selector);
    if (h != null) {
      h.store(selector, this, converter);
    }
  }

  public void loadAll() {
    // Handlers run in the map's unspecified order; registering a handler from inside a handler's
    // load makes this fail-fast iterator throw ConcurrentModificationException.
    for (final Iterator i = handlers.entrySet().iterator(); i.hasNext();) {
      final Map.Entry entry = (Map.Entry) i.next();
      final PropertyHandler h = (PropertyHandler) entry.getValue();
      h.load(entry.getKey(), this, converter);
    }
  }

  public void storeAll() {
    for (final Iterator i = handlers.entrySet().iterator(); i.hasNext();) {
      final Map.Entry entry = (Map.Entry) i.next();
      final PropertyHandler h = (PropertyHandler) entry.getValue();
      h.store(entry.getKey(), this, converter);
    }
  }

  public void loadDefault() throws IOException {
    loadUrl(resolveUrl());
  }

  public String getResourceName() {
    return resourceName;
  }

  public void setResourceName(final String resourceName) {
    this.resourceName = resourceName;
  }

  public String getHomeFileName() {
    return homeFileName;
  }

  public void setHomeFileName(final String homeFileName) {
    this.homeFileName = homeFileName;
  }

  public String getProfile() {
    return profile;
  }

  public void setProfile(final String profile) {
    this.profile = profile;
  }

  public File getFile() {
    return file;
  }

  public void setFile(final File file) {
    this.file = file;
  }

  protected URL resolveUrl() {
    // Tries the system property named by profile, then homeFileName in the user home, then
    // resourceName on the class path, and returns null when none gives a URL.
    return UrlResolver.resolve(profile, homeFileName, resourceName);
  }

  public void storeDefault() throws IOException {
    final URL url = resolveUrl();
    File f = null;
    // A resolved URL is written back through its path part; otherwise the set file is used, and if
    // that is null too, saveFile returns without writing.
    if (url != null) {
      f = new File(url.getFile());
    } else {
      f = getFile();
    }
    saveFile(f);
  }

  public void loadUrl(final URL url) throws IOException {
    // A null URL leaves the contents untouched; loaded keys overwrite existing ones.
    if (url != null) {
      final InputStream inputStream = url.openStream();
      if (inputStream != null) {
        try {
          super.load(inputStream);
        } finally {
          inputStream.close();
        }
      }
    }
  }

  public void saveFile(final File file) throws IOException {
    // A null file is skipped silently and an existing read-only file is an error; a file that does
    // not exist yet passes through, and its directories are created below.
    if (file == null || (file.exists() && !file.canWrite())) {
      if (file != null) {
        throw new IOException("File not writable! " + file.toString());
      }
      return;
    }

    final File parent = file.getParentFile();
    if (parent != null && !parent.exists()) {
      if (!parent.mkdirs()) {
        throw new IOException("Could not create parent directory. " + parent);
      }
    }

    final FileOutputStream fileOutputStream = new FileOutputStream(file);
    super.store(fileOutputStream, "yFiles GlobalProperties");
    fileOutputStream.close();
  }

  public void addChangeListener(final PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(listener);
  }

  public void removeChangeListener(final PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(listener);
  }

  public void addNamedChangeListener(final String name, final PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(name, listener);
  }

  public void removeNamedChangeListener(final String name, final PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(name, listener);
  }

  public static GlobalProperties getInstance() {
    return instance;
  }

  public Object put(final Object key, final Object value) {
    String oldStringValue = null;
    String newStringValue = null;
    // Non-string values are formatted and re-enter put through setProperty, so the event fires
    // once, from the string branch below.
    if (value != null && !(value instanceof String)) {
      final Class type = value.getClass();
      newStringValue = getConverter().formatValue(value, type);
      return setProperty((String) key, newStringValue);
    }
    // The old value is read first so listeners get both values; keys must be strings or the casts
    // throw ClassCastException.
    oldStringValue = getProperty((String) key);
    final Object result;
    // Null removes the key, because the underlying table rejects null values; listeners then see
    // null as the new value.
    if (value == null) {
      result = super.remove(key);
    } else {
      result = super.put(key, value);
    }
    newStringValue = (String) value;
    // PropertyChangeSupport fires nothing when old and new are equal and non-null.
    changeSupport.firePropertyChange((String) key, oldStringValue, newStringValue);

    return result;
  }

  public PropertyConverter getConverter() {
    if (converter == null) {
      converter = DefaultPropertyConverter.getDefault();
    }
    return converter;
  }

  public Object getTypedProperty(final String name, final Class type) {
    // An absent key returns null without calling the converter.
    final String s = getProperty(name);
    if (s != null) {
      return getConverter().parseValue(s, type);
    }
    return null;
  }

  /**
   * Each typed setter boxes the primitive, formats it under the primitive's TYPE class and stores
   * the string through put, so listeners are notified.
   */
  public void setBooleanProperty(final String name, final boolean value) {
    setProperty(name, getConverter().formatValue(value ? Boolean.TRUE : Boolean.FALSE, Boolean.TYPE));
  }

  public void setFloatProperty(final String name, final float value) {
    setProperty(name, getConverter().formatValue(new Float(value), Float.TYPE));
  }

  public void setDoubleProperty(final String name, final double value) {
    setProperty(name, getConverter().formatValue(new Double(value), Double.TYPE));
  }

  public void setIntProperty(final String name, final int value) {
    setProperty(name, getConverter().formatValue(new Integer(value), Integer.TYPE));
  }

  public void setByteProperty(final String name, final byte value) {
    setProperty(name, getConverter().formatValue(new Byte(value), Byte.TYPE));
  }

}

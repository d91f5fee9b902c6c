// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StorageScheme;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.xmlb.XmlSerializer;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

/**
 * The stored states of one area's PersistentStateComponents. Each component's @State names it and its
 * storage files; a storage file is {@code <project version="4">} (or {@code <application>}) holding
 * one {@code <component name="...">} per state. A component gets loadState (or noStateLoaded) when it
 * is created; save() writes every component's getState back, keeping the components in the files that
 * nobody loaded, and writes a file only when its text changes.
 */
public class ComponentStore {
  private static final Logger LOG = Logger.getInstance(ComponentStore.class);

  private final ComponentManagerImpl myArea;
  private final Map<String, StorageFile> myFiles = new LinkedHashMap<>();
  private final Map<Object, Binding> myComponents = new IdentityHashMap<>();
  private final List<Object> myOrder = new ArrayList<>();

  private static class StorageFile {
    final File file;
    final Map<String, Element> components = new TreeMap<>();

    StorageFile(File file) {
      this.file = file;
    }
  }

  private static class Binding {
    final String name;
    final StorageFile storage;

    Binding(String name, StorageFile storage) {
      this.name = name;
      this.storage = storage;
    }
  }

  public ComponentStore(ComponentManagerImpl area) {
    myArea = area;
  }

  /** Finds the component's storage and loads its state into it. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public synchronized void initComponent(Object component) {
    if (!(component instanceof PersistentStateComponent) || myComponents.containsKey(component)) return;
    State state = findState(component.getClass());
    if (state == null) {
      LOG.warn(component.getClass().getName() + " keeps a state but has no @State: it is not stored");
      return;
    }
    String path = chooseStorage(state.storages());
    if (path == null) {
      LOG.warn("no storage for the state " + state.name());
      return;
    }
    StorageFile storage = storage(path);
    myComponents.put(component, new Binding(state.name(), storage));
    myOrder.add(component);
    Element element = storage.components.get(state.name());
    PersistentStateComponent psc = (PersistentStateComponent)component;
    if (element == null) {
      psc.noStateLoaded();
      return;
    }
    Class<?> stateClass = stateClass(psc);
    Object loaded = stateClass == Element.class ? (Element)element.clone() : XmlSerializer.deserialize((Element)element.clone(), stateClass);
    psc.loadState(loaded);
  }

  private static State findState(Class<?> aClass) {
    for (Class<?> c = aClass; c != null; c = c.getSuperclass()) {
      State state = c.getAnnotation(State.class);
      if (state != null) return state;
    }
    return null;
  }

  /** The project's directory-based storage when the state names one, else the first that can be resolved. */
  private String chooseStorage(Storage[] storages) {
    String first = null;
    for (Storage s : storages) {
      String file = !s.file().isEmpty() ? s.file() : s.value();
      if (file.isEmpty()) continue;
      String path = myArea.expandStorageMacros(file);
      if (path == null) continue;
      if (s.scheme() == StorageScheme.DIRECTORY_BASED && myArea.isProjectArea()) return path;
      if (first == null) first = path;
    }
    return first;
  }

  private StorageFile storage(String path) {
    File file = new File(path).getAbsoluteFile();
    StorageFile storage = myFiles.get(file.getPath());
    if (storage == null) {
      storage = new StorageFile(file);
      if (file.isFile()) {
        try {
          SAXBuilder builder = new SAXBuilder();
          builder.setIgnoringBoundaryWhitespace(true);
          Element root = builder.build(file).getRootElement();
          for (Object o : root.getChildren("component")) {
            Element c = (Element)o;
            String name = c.getAttributeValue("name");
            if (name != null) storage.components.put(name, c);
          }
        }
        catch (Exception e) {
          LOG.warn("cannot read " + file + ": its states are not loaded", e);
        }
      }
      myFiles.put(file.getPath(), storage);
    }
    return storage;
  }

  /** The type argument T of PersistentStateComponent<T> for this component's class. */
  static Class<?> stateClass(PersistentStateComponent<?> component) {
    Type t = find(component.getClass(), Collections.emptyMap());
    if (t instanceof Class) return (Class<?>)t;
    if (t instanceof ParameterizedType) return (Class<?>)((ParameterizedType)t).getRawType();
    Object state = component.getState();
    if (state != null) return state.getClass();
    if (t instanceof TypeVariable) return erase(((TypeVariable<?>)t).getBounds()[0]);
    return Element.class;
  }

  private static Class<?> erase(Type t) {
    if (t instanceof Class) return (Class<?>)t;
    if (t instanceof ParameterizedType) return (Class<?>)((ParameterizedType)t).getRawType();
    if (t instanceof TypeVariable) return erase(((TypeVariable<?>)t).getBounds()[0]);
    return Object.class;
  }

  private static Type find(Type type, Map<TypeVariable<?>, Type> env) {
    Class<?> raw = erase(type);
    Map<TypeVariable<?>, Type> local = new HashMap<>();
    if (type instanceof ParameterizedType) {
      Type[] args = ((ParameterizedType)type).getActualTypeArguments();
      TypeVariable<?>[] params = raw.getTypeParameters();
      for (int i = 0; i < args.length && i < params.length; i++) {
        Type a = args[i];
        local.put(params[i], a instanceof TypeVariable && env.containsKey(a) ? env.get(a) : a);
      }
    }
    if (raw == PersistentStateComponent.class) {
      return local.getOrDefault(raw.getTypeParameters()[0], raw.getTypeParameters()[0]);
    }
    List<Type> supers = new ArrayList<>(Arrays.asList(raw.getGenericInterfaces()));
    if (raw.getGenericSuperclass() != null) supers.add(raw.getGenericSuperclass());
    Type fallback = null;
    for (Type s : supers) {
      if (!PersistentStateComponent.class.isAssignableFrom(erase(s))) continue;
      Type r = find(s, local);
      if (r != null && !(r instanceof TypeVariable)) return r;
      if (fallback == null) fallback = r;
    }
    return fallback;
  }

  /** Writes the states of every component of this area to their files. */
  public synchronized void save() {
    for (Object component : myOrder) {
      Binding binding = myComponents.get(component);
      Object state;
      try {
        state = ((PersistentStateComponent<?>)component).getState();
      }
      catch (RuntimeException e) {
        LOG.error("cannot get the state of " + binding.name, e);
        continue;
      }
      if (state == null) {
        binding.storage.components.remove(binding.name);
      }
      else {
        binding.storage.components.put(binding.name, toComponentElement(binding.name, state));
      }
    }
    for (StorageFile storage : myFiles.values()) write(storage);
  }

  private static Element toComponentElement(String name, Object state) {
    Element source = state instanceof Element ? (Element)((Element)state).clone() : XmlSerializer.serialize(state);
    Element result = new Element("component");
    result.setAttribute("name", name);
    if (source == null) return result;
    for (Object o : new ArrayList<Object>(source.getAttributes())) {
      Attribute a = (Attribute)o;
      if (!a.getName().equals("name")) result.setAttribute(a.getName(), a.getValue(), a.getNamespace());
    }
    result.addContent(source.removeContent());
    return result;
  }

  private void write(StorageFile storage) {
    // A file that still exists but has no components left is rewritten with an empty root element.
    // The IntelliJ Platform deletes a storage file once no state remains in it.
    if (storage.components.isEmpty() && !storage.file.exists()) return;
    Element root = new Element(myArea.isProjectArea() ? "project" : "application");
    if (myArea.isProjectArea()) root.setAttribute("version", "4");
    for (Element c : storage.components.values()) root.addContent((Element)c.clone());
    StringWriter text = new StringWriter();
    try {
      Format format = Format.getPrettyFormat().setIndent("  ").setLineSeparator("\n").setTextMode(Format.TextMode.TRIM_FULL_WHITE);
      new XMLOutputter(format).output(new Document(root), text);
      String newText = text.toString();
      if (storage.file.isFile() && newText.equals(new String(Files.readAllBytes(storage.file.toPath()), StandardCharsets.UTF_8))) return;
      File parent = storage.file.getParentFile();
      if (parent != null) parent.mkdirs();
      Files.write(storage.file.toPath(), newText.getBytes(StandardCharsets.UTF_8));
    }
    catch (IOException e) {
      LOG.error("cannot write " + storage.file, e);
    }
  }

  /** The files this store reads and writes. */
  public synchronized List<File> getStorageFiles() {
    List<File> files = new ArrayList<>();
    for (StorageFile s : myFiles.values()) files.add(s.file);
    return files;
  }
}

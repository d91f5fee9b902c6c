// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.BaseComponent;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.messages.MessageBus;
import org.w3c.dom.Element;

import java.lang.reflect.*;
import java.util.*;

/**
 * Holds the components, services and extensions that the descriptor registers for one area
 * (the application or a project) and creates them, passing constructor parameters that it holds.
 */
public abstract class ComponentManagerImpl extends UserDataHolderBase implements ComponentManager {
  private final ComponentManagerImpl myParent;
  private final MessageBus myMessageBus;
  private final Map<Class<?>, Object> myInstances = new LinkedHashMap<>();
  private final Map<String, PluginDescriptor.ComponentSpec> myServices = new HashMap<>();
  private final Map<String, Object[]> myExtensions = new HashMap<>();
  private final List<Object> myComponents = new ArrayList<>();
  private final Set<Class<?>> myCreating = new HashSet<>();
  private boolean myDisposed;
  private ComponentStore myStateStore;

  protected ComponentManagerImpl(ComponentManagerImpl parent) {
    myParent = parent;
    myMessageBus = new MessageBus(parent == null ? null : parent.getMessageBus());
  }

  protected abstract List<PluginDescriptor.ComponentSpec> componentSpecs();

  protected abstract List<PluginDescriptor.ComponentSpec> serviceSpecs();

  protected abstract boolean isProjectArea();

  /** The absolute path of a storage file named with this area's macros; null if it has none of them. */
  protected abstract String expandStorageMacros(String file);

  /** Where the states of this area's PersistentStateComponents are kept. */
  public synchronized ComponentStore getStateStore() {
    if (myStateStore == null) myStateStore = new ComponentStore(this);
    return myStateStore;
  }

  /** Writes the states of this area's components to their storage files. */
  public void save() {
    getStateStore().save();
  }

  /** Creates the registered components, in descriptor order. */
  protected void createComponents() {
    for (PluginDescriptor.ComponentSpec spec : serviceSpecs()) myServices.put(spec.interfaceClass, spec);
    for (PluginDescriptor.ComponentSpec spec : componentSpecs()) {
      Object component = getOrCreate(loadClass(spec.interfaceClass), loadClass(spec.implementationClass));
      if (!myComponents.contains(component)) myComponents.add(component);
    }
    for (Object component : myComponents) {
      if (component instanceof BaseComponent) ((BaseComponent)component).initComponent();
    }
  }

  public List<Object> getComponents() {
    return Collections.unmodifiableList(myComponents);
  }

  public static Class<?> loadClass(String name) {
    try {
      return Class.forName(name, true, ComponentManagerImpl.class.getClassLoader());
    }
    catch (ClassNotFoundException e) {
      throw new IllegalStateException("registered class not found: " + name, e);
    }
  }

  private synchronized Object getOrCreate(Class<?> key, Class<?> implementation) {
    Object instance = myInstances.get(key);
    if (instance == null) {
      if (!myCreating.add(key)) throw new IllegalStateException("cyclic dependency creating " + key.getName());
      try {
        instance = instantiate(implementation);
      }
      finally {
        myCreating.remove(key);
      }
      myInstances.put(key, instance);
      getStateStore().initComponent(instance);
      if (instance instanceof Disposable && !(instance instanceof ComponentManager)) Disposer.register(this, (Disposable)instance);
    }
    return instance;
  }

  @Override
  public <T> T getComponent(Class<T> interfaceClass) {
    Object instance;
    synchronized (this) {
      instance = myInstances.get(interfaceClass);
    }
    if (instance == null && myServices.containsKey(interfaceClass.getName())) return getService(interfaceClass);
    if (instance == null && myParent != null) return myParent.getComponent(interfaceClass);
    return interfaceClass.cast(instance);
  }

  @Override
  public <T> T getService(Class<T> serviceClass) {
    PluginDescriptor.ComponentSpec spec = myServices.get(serviceClass.getName());
    if (spec == null) {
      synchronized (this) {
        Object component = myInstances.get(serviceClass);
        if (component != null) return serviceClass.cast(component);
      }
      return myParent == null ? null : myParent.getService(serviceClass);
    }
    return serviceClass.cast(getOrCreate(serviceClass, loadClass(spec.implementationClass)));
  }

  /** Creates an instance, passing to its constructor what this area (or its parent) holds. */
  public Object instantiate(Class<?> aClass) {
    Constructor<?>[] constructors = aClass.getDeclaredConstructors();
    Arrays.sort(constructors, (a, b) -> b.getParameterCount() - a.getParameterCount());
    for (Constructor<?> constructor : constructors) {
      Object[] args = new Object[constructor.getParameterCount()];
      boolean ok = true;
      Class<?>[] types = constructor.getParameterTypes();
      for (int i = 0; i < types.length && ok; i++) {
        args[i] = resolve(types[i]);
        ok = args[i] != null;
      }
      if (!ok) continue;
      try {
        constructor.setAccessible(true);
        return constructor.newInstance(args);
      }
      catch (InvocationTargetException e) {
        throw new IllegalStateException("cannot create " + aClass.getName(), e.getCause());
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot create " + aClass.getName(), e);
      }
    }
    throw new IllegalStateException("no constructor of " + aClass.getName() + " can be satisfied");
  }

  private Object resolve(Class<?> type) {
    for (ComponentManagerImpl area = this; area != null; area = area.myParent) {
      if (type.isInstance(area)) return area;
      // What is being created right now cannot be handed in: another constructor is tried.
      if (area.isCreating(type)) return null;
      Object o = area.findRegistered(type);
      if (o != null) return o;
    }
    // A parameter type that no area registers is filled through a static getInstance(Project) in a
    // project, or a static getInstance(). The IntelliJ Platform's constructor injection resolves
    // only registered components and services, and does not look up such singletons by reflection.
    return hostSingleton(type, this instanceof com.intellij.openapi.project.Project ? this : null);
  }

  /**
   * A host class that is not registered but gives its one instance through a static getInstance(),
   * or, in a project, its instance for the project through a static getInstance(Project).
   */
  private static Object hostSingleton(Class<?> type, Object project) {
    if (type.isPrimitive() || type.isArray() || type.getName().startsWith("java")) return null;
    try {
      Method getInstance = project != null ? findGetInstance(type, com.intellij.openapi.project.Project.class) : null;
      if (getInstance != null) return getInstance.invoke(null, project);
      getInstance = type.getMethod("getInstance");
      if (Modifier.isStatic(getInstance.getModifiers()) && type.isAssignableFrom(getInstance.getReturnType())) return getInstance.invoke(null);
    }
    catch (NoSuchMethodException e) {
      return null;
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("cannot get the instance of " + type.getName(), e);
    }
    return null;
  }

  private static Method findGetInstance(Class<?> type, Class<?> parameter) {
    try {
      Method method = type.getMethod("getInstance", parameter);
      return Modifier.isStatic(method.getModifiers()) && type.isAssignableFrom(method.getReturnType()) ? method : null;
    }
    catch (NoSuchMethodException e) {
      return null;
    }
  }

  private synchronized boolean isCreating(Class<?> type) {
    return myCreating.contains(type);
  }

  private Object findRegistered(Class<?> type) {
    // A constructor asking for what is being created right now cannot be used: another one is tried.
    if (isCreating(type)) return null;
    if (myServices.containsKey(type.getName())) return getService(type);
    for (PluginDescriptor.ComponentSpec spec : componentSpecs()) {
      if (spec.interfaceClass.equals(type.getName())) {
        Class<?> impl = loadClass(spec.implementationClass);
        return getOrCreate(type, impl);
      }
    }
    return null;
  }

  /** The extensions registered for a qualified extension point name, created once per area. */
  @SuppressWarnings("unchecked")
  public <T> T[] getExtensions(String epName) {
    synchronized (myExtensions) {
      Object[] result = myExtensions.get(epName);
      if (result == null) {
        PluginDescriptor descriptor = PluginDescriptor.getInstance();
        PluginDescriptor.ExtensionPointSpec spec = descriptor.extensionPoints.get(epName);
        List<Object> list = new ArrayList<>();
        if (spec == null || spec.projectArea == isProjectArea()) {
          for (Element e : descriptor.extensions.getOrDefault(epName, Collections.emptyList())) {
            try {
              list.add(createExtension(spec, e));
            }
            catch (RuntimeException ex) {
              // One extension that cannot be created (or that its edition check refuses) leaves the others working.
              Logger.getInstance(ComponentManagerImpl.class).error("cannot create an extension of " + epName, ex);
            }
          }
        }
        Class<?> type = spec == null ? Object.class : loadClass(spec.interfaceClass != null ? spec.interfaceClass : spec.beanClass);
        result = list.toArray((Object[])Array.newInstance(type, list.size()));
        myExtensions.put(epName, result);
      }
      return (T[])result;
    }
  }

  /** Programmatic registration of an extension, as the host's test framework allows. */
  public void registerExtension(String epName, Object extension) {
    // Nothing takes the extension back out, so it stays registered for the area's lifetime. The
    // IntelliJ Platform's test registration takes a parent Disposable and removes the extension
    // when that Disposable is disposed.
    Object[] old = getExtensions(epName);
    Object[] result = Arrays.copyOf(old, old.length + 1);
    result[old.length] = extension;
    synchronized (myExtensions) {
      myExtensions.put(epName, result);
    }
  }

  private Object createExtension(PluginDescriptor.ExtensionPointSpec spec, Element element) {
    if (spec != null && spec.beanClass != null) return BeanBinder.bind(instantiate(loadClass(spec.beanClass)), element);
    for (String attribute : new String[]{"implementation", "implementationClass", "instance", "factoryClass", "className"}) {
      String name = element.getAttribute(attribute);
      if (!name.isEmpty()) return instantiate(loadClass(name));
    }
    return element;
  }

  @Override
  public MessageBus getMessageBus() {
    return myMessageBus;
  }

  @Override
  public boolean isDisposed() {
    return myDisposed;
  }

  @Override
  public void dispose() {
    List<Object> components = new ArrayList<>(myComponents);
    Collections.reverse(components);
    for (Object component : components) {
      if (component instanceof BaseComponent) ((BaseComponent)component).disposeComponent();
    }
    myDisposed = true;
    myMessageBus.dispose();
  }
}

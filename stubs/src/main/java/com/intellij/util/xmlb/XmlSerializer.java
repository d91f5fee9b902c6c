// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xmlb;

import com.intellij.util.xmlb.annotations.*;
import com.intellij.util.xmlb.annotations.AbstractCollection;
import org.jdom.Element;

import java.lang.annotation.Annotation;
import java.lang.reflect.*;
import java.util.*;

/**
 * Writes beans to JDOM elements and reads them back. A bean's element is named by the @Tag of its
 * class (else the class's simple name). What is stored: its public non-static fields, the fields that
 * carry one of the annotations below, and its public getter/setter pairs, unless @Transient:
 * <ul>
 * <li>a plain value (string, number, boolean, char, enum) as {@code <option name="x" value="..."/>}, or,
 * under @OptionTag, with the tag and attribute names it gives;</li>
 * <li>@Attribute: an attribute of the bean's element; @Text: the element's text;</li>
 * <li>@Tag("t"): an element {@code <t>} holding the value: its text, the content of a bean, or the
 * elements of a collection or map;</li>
 * <li>a bean, collection or map inside the option element, or, with @Property(surroundWithTag = false),
 * directly in the bean's element;</li>
 * <li>a collection inside {@code <list>} or {@code <set>} unless @AbstractCollection(surroundWithTag =
 * false); plain elements as {@code <option value="..."/>} (@AbstractCollection elementTag and
 * elementValueAttribute rename them), beans as their own elements (of the element type or of one of
 * elementTypes);</li>
 * <li>a map inside {@code <map>} unless @MapAnnotation(surroundWithTag = false), one
 * {@code <entry key="..." value="..."/>} per key; a bean key or value as an element, inside
 * {@code <key>}/{@code <value>} unless surroundKeyWithTag/surroundValueWithTag is false.</li>
 * </ul>
 * Null values are not written; what an element does not hold keeps its value in the bean.
 */
public class XmlSerializer {
  /**
   * Writes every non-null value found; the platform's class also has overloads taking a
   * serialization filter, which can leave out values such as those equal to their defaults.
   */
  public static Element serialize(Object bean) {
    Element element = new Element(beanTag(bean.getClass()));
    serializeInto(bean, element);
    return element;
  }

  public static void serializeInto(Object bean, Element element) {
    for (Accessor accessor : accessors(bean.getClass())) {
      Object value = accessor.get(bean);
      if (value != null) write(accessor, value, element);
    }
  }

  public static <T> T deserialize(Element element, Class<T> aClass) {
    if (isSimple(aClass)) return aClass.cast(fromText(element.getTextTrim(), aClass));
    T bean = newInstance(aClass);
    deserializeInto(bean, element);
    return bean;
  }

  public static void deserializeInto(Object bean, Element element) {
    for (Accessor accessor : accessors(bean.getClass())) read(accessor, bean, element);
  }

  // ---- accessors

  private static class Accessor {
    final String name;
    final Field field;
    final Method getter;
    final Method setter;

    Accessor(Field field) {
      this.name = field.getName();
      this.field = field;
      this.getter = null;
      this.setter = null;
      field.setAccessible(true);
    }

    Accessor(String name, Method getter, Method setter) {
      this.name = name;
      this.field = null;
      this.getter = getter;
      this.setter = setter;
      getter.setAccessible(true);
      setter.setAccessible(true);
    }

    Class<?> type() {
      return field != null ? field.getType() : getter.getReturnType();
    }

    Type genericType() {
      return field != null ? field.getGenericType() : getter.getGenericReturnType();
    }

    <A extends Annotation> A annotation(Class<A> aClass) {
      if (field != null) return field.getAnnotation(aClass);
      A a = getter.getAnnotation(aClass);
      return a != null ? a : setter.getAnnotation(aClass);
    }

    boolean isFinal() {
      return field != null && Modifier.isFinal(field.getModifiers());
    }

    Object get(Object bean) {
      try {
        return field != null ? field.get(bean) : getter.invoke(bean);
      }
      catch (IllegalAccessException e) {
        throw new XmlSerializationException(e);
      }
      catch (InvocationTargetException e) {
        throw new XmlSerializationException("cannot get " + name, e.getCause());
      }
    }

    void set(Object bean, Object value) {
      if (isFinal()) return;
      if (value == null && type().isPrimitive()) return;
      try {
        if (field != null) field.set(bean, value);
        else setter.invoke(bean, value);
      }
      catch (IllegalAccessException e) {
        throw new XmlSerializationException(e);
      }
      catch (InvocationTargetException e) {
        throw new XmlSerializationException("cannot set " + name, e.getCause());
      }
    }
  }

  private static final Map<Class<?>, List<Accessor>> ourAccessors = new HashMap<>();

  @SuppressWarnings("unchecked")
  private static final Class<? extends Annotation>[] MARKS = new Class[]{Tag.class, Attribute.class, Property.class, Text.class, OptionTag.class, AbstractCollection.class, MapAnnotation.class};

  private static boolean isMarked(AnnotatedElement e) {
    for (Class<? extends Annotation> mark : MARKS) {
      if (e.isAnnotationPresent(mark)) return true;
    }
    return false;
  }

  private static synchronized List<Accessor> accessors(Class<?> aClass) {
    List<Accessor> result = ourAccessors.get(aClass);
    if (result != null) return result;
    result = new ArrayList<>();
    Set<String> names = new HashSet<>();
    List<Class<?>> hierarchy = new ArrayList<>();
    for (Class<?> c = aClass; c != null && c != Object.class; c = c.getSuperclass()) hierarchy.add(0, c);
    for (Class<?> c : hierarchy) {
      for (Field f : c.getDeclaredFields()) {
        int m = f.getModifiers();
        if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.isAnnotationPresent(Transient.class)) continue;
        if (!Modifier.isPublic(m) && !isMarked(f)) continue;
        if (Modifier.isFinal(m) && !Collection.class.isAssignableFrom(f.getType()) && !Map.class.isAssignableFrom(f.getType())) continue;
        if (names.add(f.getName())) result.add(new Accessor(f));
      }
    }
    Map<String, Method> getters = new TreeMap<>();
    for (Method m : aClass.getMethods()) {
      if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.getDeclaringClass() == Object.class) continue;
      String n = m.getName();
      String property = null;
      if (n.startsWith("get") && n.length() > 3 && m.getReturnType() != void.class) property = n.substring(3);
      else if (n.startsWith("is") && n.length() > 2 && m.getReturnType() == boolean.class) property = n.substring(2);
      if (property == null || !Character.isUpperCase(property.charAt(0))) continue;
      getters.put(Character.toLowerCase(property.charAt(0)) + property.substring(1), m);
    }
    for (Map.Entry<String, Method> e : getters.entrySet()) {
      Method getter = e.getValue();
      String property = e.getKey();
      Method setter;
      try {
        setter = aClass.getMethod("set" + Character.toUpperCase(property.charAt(0)) + property.substring(1), getter.getReturnType());
      }
      catch (NoSuchMethodException ex) {
        continue;
      }
      if (getter.isAnnotationPresent(Transient.class) || setter.isAnnotationPresent(Transient.class)) continue;
      if (names.add(property)) result.add(new Accessor(property, getter, setter));
    }
    ourAccessors.put(aClass, result);
    return result;
  }

  // ---- values

  static boolean isSimple(Class<?> c) {
    return c.isPrimitive() || c == String.class || Number.class.isAssignableFrom(c) || c == Boolean.class || c == Character.class || c.isEnum();
  }

  static String toText(Object value) {
    if (value instanceof Enum) return ((Enum<?>)value).name();
    return String.valueOf(value);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  static Object fromText(String text, Class<?> type) {
    if (text == null) return null;
    try {
      if (type == String.class || type == Object.class) return text;
      if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text);
      if (type == int.class || type == Integer.class) return Integer.parseInt(text.trim());
      if (type == long.class || type == Long.class) return Long.parseLong(text.trim());
      if (type == short.class || type == Short.class) return Short.parseShort(text.trim());
      if (type == byte.class || type == Byte.class) return Byte.parseByte(text.trim());
      if (type == double.class || type == Double.class) return Double.parseDouble(text.trim());
      if (type == float.class || type == Float.class) return Float.parseFloat(text.trim());
      if (type == char.class || type == Character.class) return text.isEmpty() ? null : text.charAt(0);
      if (type.isEnum()) return Enum.valueOf((Class<? extends Enum>)type, text.trim());
    }
    catch (IllegalArgumentException e) {
      return null;
    }
    throw new XmlSerializationException("not a plain value type: " + type.getName());
  }

  static String beanTag(Class<?> aClass) {
    Tag tag = aClass.getAnnotation(Tag.class);
    return tag != null && !tag.value().isEmpty() ? tag.value() : aClass.getSimpleName();
  }

  static <T> T newInstance(Class<T> aClass) {
    try {
      Constructor<T> constructor = aClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    }
    catch (InvocationTargetException e) {
      throw new XmlSerializationException("cannot create " + aClass.getName(), e.getCause());
    }
    catch (ReflectiveOperationException e) {
      throw new XmlSerializationException("cannot create " + aClass.getName(), e);
    }
  }

  private static Class<?> raw(Type t) {
    if (t instanceof Class) return (Class<?>)t;
    if (t instanceof ParameterizedType) return raw(((ParameterizedType)t).getRawType());
    if (t instanceof WildcardType) return raw(((WildcardType)t).getUpperBounds()[0]);
    if (t instanceof TypeVariable) return raw(((TypeVariable<?>)t).getBounds()[0]);
    if (t instanceof GenericArrayType) return Array.newInstance(raw(((GenericArrayType)t).getGenericComponentType()), 0).getClass();
    return Object.class;
  }

  private static Type typeArgument(Type t, int index) {
    if (t instanceof ParameterizedType) return ((ParameterizedType)t).getActualTypeArguments()[index];
    if (t instanceof Class && ((Class<?>)t).isArray()) return ((Class<?>)t).getComponentType();
    if (t instanceof GenericArrayType) return ((GenericArrayType)t).getGenericComponentType();
    return Object.class;
  }

  private static boolean isCollection(Class<?> c) {
    return Collection.class.isAssignableFrom(c) || c.isArray() && c != byte[].class;
  }

  // ---- writing

  private static void write(Accessor accessor, Object value, Element element) {
    Class<?> type = value.getClass();
    Attribute attribute = accessor.annotation(Attribute.class);
    if (attribute != null && isSimple(type)) {
      element.setAttribute(attribute.value().isEmpty() ? accessor.name : attribute.value(), toText(value));
      return;
    }
    if (accessor.annotation(Text.class) != null && isSimple(type)) {
      element.addContent(toText(value));
      return;
    }
    Tag tag = accessor.annotation(Tag.class);
    if (tag != null) {
      Element t = new Element(tag.value().isEmpty() ? accessor.name : tag.value());
      if (isSimple(type)) t.setText(toText(value));
      else writeComplex(accessor, value, t, false);
      element.addContent(t);
      return;
    }
    Property property = accessor.annotation(Property.class);
    if (property != null && !property.surroundWithTag() && !isSimple(type)) {
      writeComplex(accessor, value, element, true);
      return;
    }
    OptionTag option = accessor.annotation(OptionTag.class);
    Element o = new Element(option == null ? "option" : option.tag());
    o.setAttribute(option == null ? "name" : option.nameAttribute(), option == null || option.value().isEmpty() ? accessor.name : option.value());
    // A plain value becomes text only through toText here; the platform's serializer can instead
    // apply a converter class named on @OptionTag.
    if (isSimple(type)) o.setAttribute(option == null ? "value" : option.valueAttribute(), toText(value));
    else writeComplex(accessor, value, o, true);
    element.addContent(o);
  }

  /** Writes a bean, collection, map or element value into a parent; a bean as its own element when asElement. */
  private static void writeComplex(Accessor accessor, Object value, Element parent, boolean beanAsElement) {
    if (value instanceof Element) {
      parent.addContent((Element)((Element)value).clone());
    }
    else if (value instanceof Collection || value.getClass().isArray()) {
      writeCollection(accessor.annotation(AbstractCollection.class), value, parent);
    }
    else if (value instanceof Map) {
      writeMap(accessor.annotation(MapAnnotation.class), (Map<?, ?>)value, parent);
    }
    else if (beanAsElement) {
      parent.addContent(serialize(value));
    }
    else {
      serializeInto(value, parent);
    }
  }

  private static void writeCollection(AbstractCollection annotation, Object value, Element parent) {
    boolean surround = annotation == null || annotation.surroundWithTag();
    String elementTag = annotation == null ? "option" : annotation.elementTag();
    String valueAttribute = annotation == null ? "value" : annotation.elementValueAttribute();
    Element container = parent;
    if (surround) {
      container = new Element(value instanceof Set ? "set" : value.getClass().isArray() ? "array" : "list");
      parent.addContent(container);
    }
    Iterable<?> items = value instanceof Collection ? (Collection<?>)value : arrayToList(value);
    for (Object item : items) {
      if (item == null) continue;
      container.addContent(writeItem(item, elementTag, valueAttribute));
    }
  }

  private static List<Object> arrayToList(Object array) {
    List<Object> list = new ArrayList<>();
    for (int i = 0; i < Array.getLength(array); i++) list.add(Array.get(array, i));
    return list;
  }

  private static Element writeItem(Object item, String elementTag, String valueAttribute) {
    if (isSimple(item.getClass())) {
      Element e = new Element(elementTag);
      e.setAttribute(valueAttribute, toText(item));
      return e;
    }
    if (item instanceof Element) return (Element)((Element)item).clone();
    return serialize(item);
  }

  private static void writeMap(MapAnnotation annotation, Map<?, ?> map, Element parent) {
    boolean surround = annotation == null || annotation.surroundWithTag();
    Element container = parent;
    if (surround) {
      container = new Element("map");
      parent.addContent(container);
    }
    String entryTag = annotation == null ? "entry" : annotation.entryTagName();
    String keyAttribute = annotation == null ? "key" : annotation.keyAttributeName();
    String valueAttribute = annotation == null ? "value" : annotation.valueAttributeName();
    boolean surroundKey = annotation == null || annotation.surroundKeyWithTag();
    boolean surroundValue = annotation == null || annotation.surroundValueWithTag();
    List<Map.Entry<?, ?>> entries = new ArrayList<>(map.entrySet());
    if (!(map instanceof SortedMap) && !(map instanceof LinkedHashMap)) {
      entries.sort(Comparator.comparing(e -> String.valueOf(e.getKey())));
    }
    for (Map.Entry<?, ?> entry : entries) {
      if (entry.getKey() == null) continue;
      Element e = new Element(entryTag);
      writeMapPart(e, entry.getKey(), keyAttribute, surroundKey);
      if (entry.getValue() != null) writeMapPart(e, entry.getValue(), valueAttribute, surroundValue);
      container.addContent(e);
    }
  }

  private static void writeMapPart(Element entry, Object part, String attribute, boolean surround) {
    if (isSimple(part.getClass())) {
      entry.setAttribute(attribute, toText(part));
      return;
    }
    Element content = part instanceof Element ? (Element)((Element)part).clone() : serialize(part);
    if (surround) {
      Element wrapper = new Element(attribute);
      wrapper.addContent(content);
      entry.addContent(wrapper);
    }
    else {
      entry.addContent(content);
    }
  }

  // ---- reading

  private static void read(Accessor accessor, Object bean, Element element) {
    Class<?> type = accessor.type();
    Attribute attribute = accessor.annotation(Attribute.class);
    if (attribute != null && isSimple(type)) {
      String text = element.getAttributeValue(attribute.value().isEmpty() ? accessor.name : attribute.value());
      if (text != null) accessor.set(bean, fromText(text, type));
      return;
    }
    if (accessor.annotation(Text.class) != null && isSimple(type)) {
      accessor.set(bean, fromText(element.getText(), type));
      return;
    }
    Tag tag = accessor.annotation(Tag.class);
    if (tag != null) {
      Element t = element.getChild(tag.value().isEmpty() ? accessor.name : tag.value());
      if (t == null) return;
      if (isSimple(type)) accessor.set(bean, fromText(t.getText(), type));
      else readComplex(accessor, bean, t, false);
      return;
    }
    Property property = accessor.annotation(Property.class);
    if (property != null && !property.surroundWithTag() && !isSimple(type)) {
      readComplex(accessor, bean, element, true);
      return;
    }
    OptionTag option = accessor.annotation(OptionTag.class);
    String optionTag = option == null ? "option" : option.tag();
    String nameAttribute = option == null ? "name" : option.nameAttribute();
    String valueAttribute = option == null ? "value" : option.valueAttribute();
    String name = option == null || option.value().isEmpty() ? accessor.name : option.value();
    for (Object o : element.getChildren(optionTag)) {
      Element e = (Element)o;
      if (!name.equals(e.getAttributeValue(nameAttribute))) continue;
      String text = e.getAttributeValue(valueAttribute);
      if (isSimple(type)) {
        if (text != null) accessor.set(bean, fromText(text, type));
      }
      else {
        readComplex(accessor, bean, e, true);
      }
      return;
    }
  }

  private static void readComplex(Accessor accessor, Object bean, Element parent, boolean beanAsElement) {
    Class<?> type = accessor.type();
    if (type == Element.class) {
      Element child = firstElement(parent);
      if (child != null) accessor.set(bean, child.clone());
    }
    else if (isCollection(type)) {
      readCollection(accessor, bean, parent);
    }
    else if (Map.class.isAssignableFrom(type)) {
      readMap(accessor, bean, parent);
    }
    else {
      Element source = beanAsElement ? parent.getChild(beanTag(type)) : parent;
      if (source == null && beanAsElement) source = firstElement(parent);
      if (source == null) return;
      Object current = accessor.get(bean);
      if (current != null && current.getClass() == type) deserializeInto(current, source);
      else accessor.set(bean, deserialize(source, type));
    }
  }

  private static Element firstElement(Element parent) {
    List<?> children = parent.getChildren();
    return children.isEmpty() ? null : (Element)children.get(0);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void readCollection(Accessor accessor, Object bean, Element parent) {
    AbstractCollection annotation = accessor.annotation(AbstractCollection.class);
    boolean surround = annotation == null || annotation.surroundWithTag();
    String elementTag = annotation == null ? "option" : annotation.elementTag();
    String valueAttribute = annotation == null ? "value" : annotation.elementValueAttribute();
    Element container = parent;
    if (surround) {
      container = null;
      for (String name : new String[]{"list", "set", "array", "collection"}) {
        container = parent.getChild(name);
        if (container != null) break;
      }
      if (container == null) return;
    }
    Class<?> elementType = raw(typeArgument(accessor.genericType(), 0));
    List<Class<?>> candidates = new ArrayList<>();
    if (annotation != null) {
      for (Class<?> c : annotation.elementTypes()) candidates.add(c);
    }
    if (!candidates.contains(elementType)) candidates.add(elementType);
    List<Object> items = new ArrayList<>();
    for (Object o : container.getChildren()) {
      Element e = (Element)o;
      if (isSimple(elementType) || elementType == Object.class && e.getName().equals(elementTag)) {
        if (!e.getName().equals(elementTag)) continue;
        String text = e.getAttributeValue(valueAttribute);
        Object item = fromText(text != null ? text : e.getText(), elementType == Object.class ? String.class : elementType);
        if (item != null) items.add(item);
      }
      else if (elementType == Element.class) {
        items.add(e.clone());
      }
      else {
        for (Class<?> candidate : candidates) {
          if (!isSimple(candidate) && candidate != Object.class && beanTag(candidate).equals(e.getName())) {
            items.add(deserialize(e, candidate));
            break;
          }
        }
      }
    }
    Class<?> type = accessor.type();
    if (type.isArray()) {
      Object array = Array.newInstance(type.getComponentType(), items.size());
      for (int i = 0; i < items.size(); i++) Array.set(array, i, items.get(i));
      accessor.set(bean, array);
      return;
    }
    Collection current = (Collection)accessor.get(bean);
    if (current != null) {
      try {
        current.clear();
        current.addAll(items);
        return;
      }
      catch (UnsupportedOperationException ignored) {
      }
    }
    Collection fresh;
    if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) fresh = (Collection)newInstance(type);
    else if (Set.class.isAssignableFrom(type)) fresh = new LinkedHashSet();
    else fresh = new ArrayList();
    fresh.addAll(items);
    accessor.set(bean, fresh);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void readMap(Accessor accessor, Object bean, Element parent) {
    MapAnnotation annotation = accessor.annotation(MapAnnotation.class);
    boolean surround = annotation == null || annotation.surroundWithTag();
    Element container = surround ? parent.getChild("map") : parent;
    if (container == null) return;
    String entryTag = annotation == null ? "entry" : annotation.entryTagName();
    String keyAttribute = annotation == null ? "key" : annotation.keyAttributeName();
    String valueAttribute = annotation == null ? "value" : annotation.valueAttributeName();
    boolean surroundKey = annotation == null || annotation.surroundKeyWithTag();
    boolean surroundValue = annotation == null || annotation.surroundValueWithTag();
    Class<?> keyType = raw(typeArgument(accessor.genericType(), 0));
    Class<?> valueType = raw(typeArgument(accessor.genericType(), 1));
    Map result = new LinkedHashMap();
    for (Object o : container.getChildren(entryTag)) {
      Element e = (Element)o;
      Object key = readMapPart(e, keyAttribute, keyType, surroundKey, 0);
      if (key == null) continue;
      Object value = readMapPart(e, valueAttribute, valueType, surroundValue, surroundKey ? 0 : 1);
      result.put(key, value);
    }
    Class<?> type = accessor.type();
    Map current = (Map)accessor.get(bean);
    if (current != null) {
      try {
        current.clear();
        current.putAll(result);
        return;
      }
      catch (UnsupportedOperationException ignored) {
      }
    }
    Map fresh = !type.isInterface() && !Modifier.isAbstract(type.getModifiers()) ? (Map)newInstance(type) : new LinkedHashMap();
    fresh.putAll(result);
    accessor.set(bean, fresh);
  }

  private static Object readMapPart(Element entry, String attribute, Class<?> type, boolean surround, int index) {
    if (isSimple(type) || type == Object.class) {
      String text = entry.getAttributeValue(attribute);
      return text == null ? null : fromText(text, type);
    }
    Element content;
    if (surround) {
      Element wrapper = entry.getChild(attribute);
      content = wrapper == null ? null : firstElement(wrapper);
    }
    else {
      List<?> children = entry.getChildren();
      content = children.size() > index ? (Element)children.get(index) : null;
    }
    if (content == null) return null;
    return type == Element.class ? content.clone() : deserialize(content, type);
  }
}

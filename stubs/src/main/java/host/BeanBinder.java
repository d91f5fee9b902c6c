// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Sets an extension bean's public fields from the attributes of its descriptor element. */
public class BeanBinder {
  public static Object bind(Object bean, Element element) {
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      Node a = attributes.item(i);
      Field field = findField(bean.getClass(), a.getNodeName());
      if (field == null) continue;
      try {
        Class<?> t = field.getType();
        String v = a.getNodeValue();
        field.setAccessible(true);
        // Only String, boolean and int fields are set; an attribute for a field of any other type
        // is skipped, while the platform's bean binding also converts types such as enums.
        if (t == String.class) field.set(bean, v);
        else if (t == boolean.class || t == Boolean.class) field.set(bean, Boolean.parseBoolean(v));
        else if (t == int.class || t == Integer.class) field.set(bean, Integer.parseInt(v));
      }
      catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    if (bean instanceof ElementAware) ((ElementAware)bean).setElement(element);
    return bean;
  }

  /** A bean that also wants its whole descriptor element. */
  public interface ElementAware {
    void setElement(Element element);
  }

  private static Field findField(Class<?> aClass, String attribute) {
    for (Class<?> c = aClass; c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (attribute.equals(annotatedName(f)) || f.getName().equals(attribute)) return f;
      }
    }
    return null;
  }

  private static String annotatedName(Field field) {
    for (Annotation a : field.getAnnotations()) {
      if (!a.annotationType().getSimpleName().equals("Attribute")) continue;
      try {
        Method value = a.annotationType().getMethod("value");
        return (String)value.invoke(a);
      }
      catch (ReflectiveOperationException e) {
        return null;
      }
    }
    return null;
  }
}

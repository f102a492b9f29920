package app.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Field lookup and write by name, for tweaks of library classes.
 */
public abstract class ReflectionUtils {

    /**
     * The field of that name declared by the class or one of its superclasses, or null. With
     * forceAccess a non-public field is made accessible; without it only public fields count.
     */
    public static Field findField(Class<?> cls, String fieldName, boolean forceAccess) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                if (!Modifier.isPublic(field.getModifiers())) {
                    if (!forceAccess) {
                        continue;
                    }
                    field.setAccessible(true);
                }
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    /** Writes a static field; a missing or non-static field throws IllegalArgumentException. */
    public static void setStaticField(Class<?> cls, String fieldName, Object value, boolean forceAccess)
            throws IllegalAccessException {
        Field field = findField(cls, fieldName, forceAccess);
        if (field == null || !Modifier.isStatic(field.getModifiers())) {
            throw new IllegalArgumentException("No static field " + fieldName + " in " + cls.getName());
        }
        field.set(null, value);
    }
}

/*
 * Copies values between JSON and plain objects by reflection, driven by the runtime-retained field
 * annotation on each declared field. The marshal methods read a JSONObject or JSONArray into an
 * existing object's fields, and the unmarshal methods write those fields into a JSONObject or
 * append them to a JSONArray. Each annotated field's FieldType picks the conversion. JSONARRAY
 * fields recurse into the JSONObject methods once per element, so nested objects must carry the
 * same annotation. Failures are caught per field and logged under the "Tracker" tag, so one bad
 * field does not stop the others.
 */
package za.co.jalravia.utils;

import android.util.Log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSONUtil helps convert a POJO object to a JSONObject and JSONArray, and vice versa
 */
public class JSONUtil {
    /**
     * The type of the data read or written from or to the JSON field
     */
    public static enum FieldType {
        /**
         * Each constant picks one conversion branch: the scalar types use the matching JSON getter
         * or put, DATETIME goes through a text pattern, OBJECTARRAY is an array of plain values,
         * and JSONARRAY is an array of annotated objects, each converted to or from its own
         * JSONObject.
         */
        INTEGER, LONG, STRING, DOUBLE, BOOLEAN, JSONARRAY, DATETIME, OBJECTARRAY
    };

    /**
     * Defines the field in the POJO
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface field {
        /**
         * JSON key the field is read from or written to; the JSONArray methods never read it.
         */
        String value() default "";

        /**
         * Required, since it has no default; it alone decides which branch converts the field.
         */
        FieldType type();

        /**
         * SimpleDateFormat pattern read only for DATETIME fields, applied in GMT both when parsing
         * and when formatting.
         */
        String dtformat() default "yyyy-MM-dd'T'HH:mm:ss";

        /**
         * Read only when marshalling from a JSONObject, where a failure on this field is logged as
         * a warning instead of with Log.wtf.
         */
        boolean canBeIgnored() default false;
    }

    private static final String JSON_DATA_ATTRIB = "d";

    /**
     * Private so the class is used only through its static methods.
     */
    private JSONUtil() {
        super();
    }

    /**
     * Marshals the JSONArray to the POJO
     * 
     * @param json
     * @param model
     */
    public static <U> void marshal(JSONArray json, U model) {
        Field[] f = model.getClass().getDeclaredFields();
        // Returns early when the class declares no fields; inherited fields are never visited here
        // or in the other methods.
        if (f == null || f.length == 0) {
            return;
        }

        // marshal the annotated fields
        for (Field field : model.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(field.class)) {
                try {
                    FieldType ft = field.getAnnotation(field.class).type();
                    field.setAccessible(true);

                    if (ft.equals(FieldType.JSONARRAY)) {
                        // An object array's class name has the form "[Lpkg.Type;", so dropping the
                        // first two characters and the trailing semicolon yields the component
                        // class name, e.g. "[Ljava.lang.String;" becomes "java.lang.String". The
                        // field must therefore be a one-dimensional array of a class type.
                        Class<?> t = Class.forName(field.getType().getName()
                                .substring(2, field.getType().getName().length() - 1));
                        Object newArray = Array.newInstance(t, json.length());

                        for (int i = 0; i < json.length(); i++) {
                            // newInstance needs an accessible no-argument constructor on the
                            // element class; otherwise the exception ends this field and it is
                            // logged.
                            Object newItem = t.newInstance();
                            JSONUtil.marshal(json.getJSONObject(i), newItem);
                            Array.set(newArray, i, newItem);
                        }

                        field.set(model, newArray);
                    }
                    field.setAccessible(false);
                } catch (Exception e) {
                    Log.wtf("Tracker", "JSONUtil::Marshal()", e);
                }
            }
        }
    }

    /**
     * Marshals the JSON object to the POJO - Plain old java object.
     * 
     * @param json
     *            - The JSONObject to marshal
     * @param model
     *            - The POJO
     */
    public static <U> void marshal(JSONObject json, U model) {
        final Field[] f = model.getClass().getDeclaredFields();
        if (f == null || f.length == 0) {
            return;
        }

        // marshal the annotated fields
        for (Field field : model.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(field.class)) {
                field fld = field.getAnnotation(field.class);
                try {
                    final String jsonField = fld.value();
                    final FieldType ft = fld.type();

                    // Needed so private fields can be set reflectively; accessibility is reset
                    // only when the conversion succeeds.
                    field.setAccessible(true);

                    // setInt, setBoolean, setDouble and setLong need primitive fields that accept
                    // that type; a boxed field such as Integer makes them throw.
                    if (ft.equals(FieldType.INTEGER)) {
                        field.setInt(model, json.getInt(jsonField));
                    } else if (ft.equals(FieldType.BOOLEAN)) {
                        field.setBoolean(model, json.getBoolean(jsonField));
                    } else if (ft.equals(FieldType.DOUBLE)) {
                        field.setDouble(model, json.getDouble(jsonField));
                    } else if (ft.equals(FieldType.LONG)) {
                        field.setLong(model, json.getLong(jsonField));
                    } else if (ft.equals(FieldType.STRING)) {
                        field.set(model, json.getString(jsonField));
                    } else if (ft.equals(FieldType.OBJECTARRAY)) {
                        JSONArray array = json.getJSONArray(jsonField);
                        Class<?> t = Class.forName(field.getType().getName()
                                .substring(2, field.getType().getName().length() - 1));

                        // The element class decides the getter: for a String[] field, a JSON array
                        // of text values is copied element by element with getString, while an
                        // element class outside the listed wrappers receives the raw value from
                        // get.
                        Object newArray = Array.newInstance(t, array.length());
                        for (int i = 0; i < array.length(); i++) {
                            if (String.class.equals(t)) {
                                Array.set(newArray, i, array.getString(i));
                            } else if (Integer.class.equals(t)) {
                                Array.set(newArray, i, array.getInt(i));
                            } else if (Long.class.equals(t)) {
                                Array.set(newArray, i, array.getLong(i));
                            } else if (Boolean.class.equals(t)) {
                                Array.set(newArray, i, array.getBoolean(i));
                            } else if (Double.class.equals(t)) {
                                Array.set(newArray, i, array.getDouble(i));
                            } else if (Double.class.equals(t)) {
                                Array.set(newArray, i, array.get(i));
                            } else {
                                Array.set(newArray, i, array.get(i));
                            }
                        }
                        field.set(model, newArray);
                    } else if (ft.equals(FieldType.DATETIME)) {
                        // The text is parsed with the annotation's pattern in GMT, so text written
                        // by unmarshal with the same pattern reads back to the same instant.
                        // parseObject yields a Date, so the field must accept one.
                        SimpleDateFormat sdf = new SimpleDateFormat(field
                                .getAnnotation(field.class).dtformat());
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                        field.set(model, sdf.parseObject(json.getString(jsonField)));
                    } else if (ft.equals(FieldType.JSONARRAY)) {
                        JSONArray array = json.getJSONArray(jsonField);
                        Class<?> t = Class.forName(field.getType().getName()
                                .substring(2, field.getType().getName().length() - 1));
                        Object newArray = Array.newInstance(t, array.length());
                        for (int i = 0; i < array.length(); i++) {
                            Object newItem = t.newInstance();
                            // Recursion into this same method fills each nested object from its
                            // own JSONObject.
                            JSONUtil.marshal(array.getJSONObject(i), newItem);
                            Array.set(newArray, i, newItem);
                        }
                        field.set(model, newArray);
                    } else {
                        field.set(model, json.getJSONObject(jsonField));
                    }
                    field.setAccessible(false);
                } catch (Exception e) {
                    // canBeIgnored only changes the log level; either way the field keeps its
                    // prior value and the loop goes on.
                    if (fld.canBeIgnored()) {
                        Log.w("Tracker", "JSONUtil::Marshal()", e);
                    } else {
                        Log.wtf("Tracker", "JSONUtil::Marshal()", e);
                    }
                }
            }
        }
    }

    /**
     * Writes the annotated fields of the POJO into the given JSONObject
     * 
     * @param json
     * @param model
     */
    public static <U> void unmarshal(final JSONObject json, U model) {

        for (Field field : model.getClass().getDeclaredFields()) {
            try {
                if (field.isAnnotationPresent(field.class)) {
                    field fld = field.getAnnotation(field.class);

                    final String jsonField = fld.value();
                    final FieldType ft = fld.type();

                    field.setAccessible(true);

                    if (ft.equals(FieldType.INTEGER)) {
                        json.put(jsonField, field.getInt(model));
                    } else if (ft.equals(FieldType.BOOLEAN)) {
                        json.put(jsonField, field.getBoolean(model));
                    } else if (ft.equals(FieldType.DOUBLE)) {
                        json.put(jsonField, field.getDouble(model));
                    } else if (ft.equals(FieldType.LONG)) {
                        json.put(jsonField, field.getLong(model));
                    } else if (ft.equals(FieldType.STRING)) {
                        // The cast means a STRING field must hold a String or null.
                        json.put(jsonField, (String) field.get(model));
                    } else if (ft.equals(FieldType.DATETIME)) {
                        // Written as GMT, as parsing reads it, so a round trip keeps the time.
                        SimpleDateFormat sdf = new SimpleDateFormat(field
                                .getAnnotation(field.class).dtformat());
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                        // A null date makes format throw, so that field is logged and left out.
                        json.put(jsonField, sdf.format(field.get(model)));
                    } else if (ft.equals(FieldType.OBJECTARRAY)) {
                        Object array = field.get(model);
                        // A null or empty array writes no key at all rather than an empty JSON
                        // array, so a later marshal of the result finds the key missing.
                        if (array == null) {
                            continue;
                        }
                        int len = Array.getLength(array);
                        if (len == 0) {
                            continue;
                        }
                        JSONArray jarray = new JSONArray();
                        for (int i = 0; i < len; i++) {
                            final Object item = Array.get(array, i);
                            // Elements are put as they are, so they should be values a JSONArray
                            // can hold, such as strings, numbers or booleans.
                            jarray.put(item);
                        }
                        json.put(jsonField, jarray);
                    } else if (ft.equals(FieldType.JSONARRAY)) {
                        Object array = field.get(model);
                        if (array == null) {
                            continue;
                        }
                        int len = Array.getLength(array);
                        if (len == 0) {
                            continue;
                        }
                        JSONArray jarray = new JSONArray();
                        for (int i = 0; i < len; i++) {
                            final Object item = Array.get(array, i);
                            JSONObject jobj = new JSONObject();
                            // Each element is written by recursion into a fresh JSONObject,
                            // mirroring the JSONARRAY branch of marshal.
                            JSONUtil.unmarshal(jobj, item);

                            jarray.put(jobj);
                        }

                        json.put(jsonField, jarray);
                    } else {
                        json.put(jsonField, field.get(model));
                    }

                    field.setAccessible(false);
                }
            } catch (Exception e) {
                Log.wtf("Tracker", "JSONUtil::unmarshal()", e);
            }
        }
    }

    /**
     * Appends the items of the POJO's JSONARRAY fields to the given JSONArray
     * 
     * @param json
     * @param model
     */
    public static <U> void unmarshal(final JSONArray json, U model) {
        for (Field field : model.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(field.class)) {
                try {
                    field fld = field.getAnnotation(field.class);
                    final FieldType ft = fld.type();

                    field.setAccessible(true);

                    if (ft.equals(FieldType.JSONARRAY)) {
                        Object array = field.get(model);
                        if (array == null) {
                            continue;
                        }
                        int len = Array.getLength(array);
                        if (len == 0) {
                            continue;
                        }
                        for (int i = 0; i < len; i++) {
                            final Object item = Array.get(array, i);

                            JSONObject jobj = new JSONObject();
                            JSONUtil.unmarshal(jobj, item);

                            json.put(jobj);
                        }
                    }

                    field.setAccessible(false);
                } catch (Exception e) {
                    Log.wtf("Tracker", "JSONUtil::unmarshal()", e);
                }
            }
        }
    }
}

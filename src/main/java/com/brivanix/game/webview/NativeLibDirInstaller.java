/*
 * Prepends a directory to the native library search path of the app's PathClassLoader by editing
 * its internal DexPathList through reflection. The constructor finds the loader's pathList object
 * and wraps two of its fields, nativeLibraryDirectories and nativeLibraryPathElements, in
 * ReflectField; install then puts the new directory first in each. Either field may be an array or
 * a List, so each add method branches on the field's declared type. New path elements come from a
 * matching element constructor or, failing that, from a separate DexPathList built just for the
 * directory.
 */
package com.brivanix.game.webview;

import android.content.Context;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class NativeLibDirInstaller {
    /**
     * Snapshot of one declared field on a host object: the Field made accessible, its value read
     * once at construction, and its declared type. setValue writes to the host but does not update
     * value.
     */
    private static class ReflectField {
        Field field;
        Object value;
        Class type;

        ReflectField(String name, Object host) throws Exception {
            // getDeclaredField looks only at the host's exact class, not its superclasses; a
            // missing field throws NoSuchFieldException.
            this.field = host.getClass().getDeclaredField(name);
            this.field.setAccessible(true);
            this.value = this.field.get(host);
            this.type = this.field.getType();
        }

        Class getComponentType() {
            if(this.isArray()) {
                return this.type.getComponentType();
            }

            return null;
        }

        /**
         * Returns the List's type argument, e.g. File for a field declared List<File>; raw Lists
         * and non-List fields give null.
         */
        Class getElementType() {
            if(this.isList()) {
                Type genericType = this.field.getGenericType();
                if(genericType instanceof ParameterizedType) {
                    return ((Class)((ParameterizedType)genericType).getActualTypeArguments()[0]);
                }
            }

            return null;
        }

        boolean isArray() {
            return this.type.isArray();
        }

        boolean isList() {
            return List.class.isAssignableFrom(this.type);
        }

        void setValue(Object host, Object value) throws IllegalAccessException {
            this.field.set(host, value);
        }
    }

    private Class dexPathListClass;
    private ReflectField nativeLibDirsField;
    private Object pathList;
    private ReflectField pathElementsField;

    public NativeLibDirInstaller(Context context) {
        super();
        // This cast sits outside the try, so a context whose loader is not a PathClassLoader
        // throws ClassCastException from the constructor.
        PathClassLoader classLoader = (PathClassLoader) context.getClassLoader();
        try {
            // pathList is declared on BaseDexClassLoader, the superclass of PathClassLoader, so it
            // is looked up there rather than on the loader's own class.
            Field pathField = Class.forName("dalvik.system.BaseDexClassLoader").getDeclaredField("pathList");
            this.dexPathListClass = pathField.getType();
            pathField.setAccessible(true);
            this.pathList = pathField.get(classLoader);
            // If a lookup throws, that field and any after it stay null; the add methods treat a
            // null field as nothing to do.
            this.nativeLibDirsField = new ReflectField("nativeLibraryDirectories", this.pathList);
            this.pathElementsField = new ReflectField("nativeLibraryPathElements", this.pathList);
        }
        catch(Exception e) {
            Log.e("NativeLibDirInstaller", "" + e);
        }
    }

    /**
     * Array case: copies into an array one longer with nativeLib at index 0, e.g. [a, b] becomes
     * [nativeLib, a, b], and writes the new array back to pathList. List case: copies into a new
     * ArrayList with nativeLib first and writes that list back.
     */
    private void addNativeLibDirectory(File nativeLib) throws Exception {
        if(this.nativeLibDirsField == null) {
            return;
        }

        ArrayList<File> list;
        Class componentType = this.nativeLibDirsField.getComponentType();
        if(File.class == componentType) {
            File[] libDirs = (File[]) this.nativeLibDirsField.value;
            File[] newLibDirs = (File[]) Array.newInstance(File.class, libDirs.length + 1);
            Array.set(newLibDirs, 0, nativeLib);
            int i = 1;
            while(true) {
                if(i >= libDirs.length + 1) {
                    break;
                }

                Array.set(newLibDirs, i, libDirs[i - 1]);
                ++i;
            }
            this.nativeLibDirsField.setValue(this.pathList, newLibDirs);
            return;
        }

        Class elementType = this.nativeLibDirsField.getElementType();
        // Ends here for a List whose element type is not File, or for a field that is neither
        // File[] nor a List.
        if(File.class != elementType) {
            throw new Exception("nativeLibraryDirectories unknown type");
        }

        List libDirs = (List) this.nativeLibDirsField.value;
        list = new ArrayList<File>();
        list.addAll(libDirs);
        list.add(0, nativeLib);
        this.nativeLibDirsField.setValue(this.pathList, list);
    }

    /**
     * Mirrors addNativeLibDirectory for path elements, except that the List branch inserts into
     * the existing list in place instead of replacing it; the array branch writes back a copy one
     * longer.
     */
    private void addNativeLibPathElement(File nativeLib) throws Exception {
        if(this.pathElementsField == null) {
            return;
        }

        Class componentType = this.pathElementsField.getComponentType();
        if(componentType == null) {
            Class elementType = this.pathElementsField.getElementType();
            if(elementType == null) {
                throw new Exception("nativeLibraryPathElements unknown type");
            }

            Object element = this.makeElement(elementType, nativeLib);
            ((List)this.pathElementsField.value).add(0, element);
            return;
        }

        Object element = this.makeElement(componentType, nativeLib);
        Object[] ele = (Object[]) this.pathElementsField.value;
        Object[] newEle = (Object[]) Array.newInstance(componentType, ele.length + 1);
        Array.set(newEle, 0, element);
        int i = 1;
        while(true) {
            if(i >= ele.length + 1) {
                break;
            }

            Array.set(newEle, i, ele[i - 1]);
            ++i;
        }
        this.pathElementsField.setValue(this.pathList, newEle);
    }

    /**
     * Adds the directory to the search list first, then to the element list; if the second step
     * fails, the first change stays and false is returned. Returns false with no change when the
     * constructor could not read pathList.
     */
    public boolean install(File dir) {
        if(this.pathList == null) {
            return false;
        }

        try {
            this.addNativeLibDirectory(dir);
        }
        catch(Exception e) {
            Log.e("NativeLibDirInstaller", "" + e);
            return false;
        }

        try {
            this.addNativeLibPathElement(dir);
        }
        catch(Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Fallback element builder: takes the first DexPathList constructor with four parameters,
     * passes this class's loader, dir's absolute path twice and null, and returns the first entry
     * of the new object's nativeLibraryPathElements. Throws if no such constructor exists or the
     * field is neither an array nor a List.
     */
    private Object makeDexPathElement(File dir) throws Exception {
        Constructor[] constructors = this.dexPathListClass.getDeclaredConstructors();
        int i = 0;
        Constructor dexPathListConstructor = null;
        while(i < constructors.length) {
            Constructor ctor = constructors[i];
            if(ctor.getParameterTypes().length == 4) {
                dexPathListConstructor = ctor;
                break;
            }
            else {
                ++i;
            }
        }

        if(dexPathListConstructor == null) {
            throw new Exception("construct DexPathList failed");
        }

        dexPathListConstructor.setAccessible(true);
        Object dexPathList = dexPathListConstructor.newInstance(this.getClass().getClassLoader(), dir.getAbsolutePath(), dir.getAbsolutePath(), null);
        ReflectField field = new ReflectField("nativeLibraryPathElements", dexPathList);
        if(field.isArray()) {
            return ((Object[]) field.value)[0];
        }
        if(field.isList()) {
            return ((List) field.value).get(0);
        }

        throw new Exception("construct DexPathList failed");
    }

    /**
     * Tries element constructors in declaration order: one taking a single File, or one with four
     * parameters starting with File and boolean, called as (dir, true, null, null). An exception
     * while trying, or no match, falls back to makeDexPathElement.
     */
    private Object makeElement(Class eleType, File dir) throws Exception {
        try {
            Constructor[] constructors = eleType.getDeclaredConstructors();
            for(Constructor ctor : constructors) {
                Class[] paramTypes = ctor.getParameterTypes();
                if(paramTypes != null) {
                    if(paramTypes.length == 1 && paramTypes[0] == File.class) {
                        ctor.setAccessible(true);
                        return ctor.newInstance(dir);
                    }
                    else if(paramTypes.length == 4 && paramTypes[0] == File.class && paramTypes[1] == Boolean.TYPE) {
                        ctor.setAccessible(true);
                        return ctor.newInstance(dir, true, null, null);
                    }
                }
            }
        }
        catch(Exception e) {
        }

        return this.makeDexPathElement(dir);
    }
}

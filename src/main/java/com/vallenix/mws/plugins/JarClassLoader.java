package com.vallenix.mws.plugins;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class loader of one plugin jar. Classes come from the parent first, then from the jar; resources
 * come from the jar alone, so that a plugin's documentation is never taken from another jar.
 */
public class JarClassLoader extends URLClassLoader {

	/**
	 * The loader of each jar, by the jar's path.
	 */
	public static final Map<String, JarClassLoader> jarClassLoaders = new ConcurrentHashMap<String, JarClassLoader>();

	/**
	 * The path of the jar that defined each class.
	 */
	public static final Map<Class<?>, String> jarClasses = new ConcurrentHashMap<Class<?>, String>();

	private final String jarPath;

	public JarClassLoader(File jar, ClassLoader parent) throws IOException {
		super(new URL[]{jar.toURI().toURL()}, parent);
		jarPath = jar.getCanonicalPath();
		jarClassLoaders.put(jarPath, this);
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		Class<?> clazz = super.findClass(name);
		jarClasses.put(clazz, jarPath);
		return clazz;
	}

	@Override
	public URL getResource(String name) {
		return findResource(name);
	}
}

package com.dalvinia.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Stand-in for the application's method dispatcher: an implementation of one interface that
 * forwards each call to every added target, in the order they were added.
 */

public class MethodDispatcher {
	public MethodDispatcher(Class<?> type) {
		_type = type;
	}

	public void addTarget(Object target) {
		_targets.add(target);
	}

	public static Object getImplementation(final MethodDispatcher dispatcher) {
		return Proxy.newProxyInstance(dispatcher._type.getClassLoader(), new Class<?>[] { dispatcher._type }, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				return method.invoke(dispatcher, args);
			}
			for (Object target : dispatcher._targets) {
				try {
					method.invoke(target, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
			return null;
		});
	}

	private final Class<?> _type;
	private final List<Object> _targets = new CopyOnWriteArrayList<Object>();
}

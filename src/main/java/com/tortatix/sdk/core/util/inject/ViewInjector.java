package com.tortatix.sdk.core.util.inject;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

/**
 * Inflates the layout named by the target's {@link ResourceName} and sets each of its
 * {@code type = "id"} fields from the view of that name.
 */
public class ViewInjector {
	public static View inject(Object target, Context context, ViewGroup container) {
		ResourceName layout = target.getClass().getAnnotation(ResourceName.class);
		View root = LayoutInflater.from(context).inflate(resourceId(context, layout), container, false);
		for (Field field : target.getClass().getDeclaredFields()) {
			ResourceName view = field.getAnnotation(ResourceName.class);
			if (view != null && "id".equals(view.type())) {
				field.setAccessible(true);
				try {
					field.set(target, root.findViewById(resourceId(context, view)));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return root;
	}

	private static int resourceId(Context context, ResourceName resource) {
		return context.getResources().getIdentifier(resource.name(), resource.type(), context.getPackageName());
	}
}

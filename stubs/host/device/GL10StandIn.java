package device;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device GPU: an OpenGL ES 1.0 context (GL10) that draws nothing. It hands out
 * increasing texture ids from glGenTextures, answers GL_MAX_TEXTURE_SIZE in glGetIntegerv and an
 * extension string in glGetString, and accepts every other call, returning default values.
 */
public final class GL10StandIn {
	public static final int MAX_TEXTURE_SIZE = 2048;
	public static final String EXTENSIONS = "GL_OES_texture_npot";

	private GL10StandIn() {
	}

	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class }, new InvocationHandler() {
					private int nextTextureId = 1;

					@Override
					public synchronized Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if (name.equals("glGenTextures")) {
							for (int i = 0; i < (Integer) args[0]; i++) {
								if (args[1] instanceof int[])
									((int[]) args[1])[(Integer) args[2] + i] = nextTextureId++;
								else
									((IntBuffer) args[1]).put(nextTextureId++);
							}
						} else if (name.equals("glGetIntegerv")
								&& (Integer) args[0] == GL10.GL_MAX_TEXTURE_SIZE) {
							if (args[1] instanceof int[])
								((int[]) args[1])[(Integer) args[2]] = MAX_TEXTURE_SIZE;
							else
								((IntBuffer) args[1]).put(MAX_TEXTURE_SIZE);
						} else if (name.equals("equals")) {
							return proxy == args[0];
						} else if (name.equals("glGetString")) {
							return (Integer) args[0] == GL10.GL_EXTENSIONS ? EXTENSIONS : "GL10StandIn";
						}
						Class<?> type = method.getReturnType();
						if (type == int.class)
							return 0;
						if (type == String.class)
							return "GL10StandIn";
						return null;
					}
				});
	}
}

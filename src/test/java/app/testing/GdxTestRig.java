/*
 * Gives tests a Gdx environment without a window or GPU. start runs its body once per JVM, guarded
 * by a synchronized flag, and must run before anything reads Gdx.gl or Gdx.graphics. It first
 * makes a HeadlessApplication with an empty listener, then replaces Gdx.gl, Gdx.gl20 and
 * Gdx.graphics with its own objects. The GL proxy answers every call with fixed values, so that
 * shader compilation, framebuffer checks and size queries pass.
 */
package app.testing;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.graphics.GL20;

/**
 * Starts libGDX's headless backend once per test run, with a no-op GL20 whose status queries
 * answer success, and a 480x800 screen, so that stages, batches, textures and fonts can be made.
 */
public final class GdxTestRig {
    public static final int WIDTH = 480, HEIGHT = 800;
    private static boolean started;
    /** What Gdx.graphics.getDeltaTime() answers: 0 unless a test sets it (0.05 = one GameHarness.settle frame, so GameScreen.render's timers run). */
    public static float frameTime;

    private GdxTestRig() {
    }

    public static synchronized void start() {
        if (started) return;
        started = true;
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        // One directory per process id, so test JVMs running at the same time don't write the same
        // preference files.
        config.preferencesDirectory = "target/test-prefs/" + ProcessHandle.current().pid();
        new HeadlessApplication(new ApplicationAdapter() {
        }, config);
        GL20 gl = noOpGl();
        // Assigned after the HeadlessApplication is built, so these replace whatever it installed.
        Gdx.gl = Gdx.gl20 = gl;
        Gdx.graphics = new MockGraphics() {
            @Override public int getWidth() { return WIDTH; }
            @Override public int getHeight() { return HEIGHT; }
            @Override public int getBackBufferWidth() { return WIDTH; }
            @Override public int getBackBufferHeight() { return HEIGHT; }
            @Override public float getDeltaTime() { return frameTime; }
            @Override public GL20 getGL20() { return gl; }
        };
    }

    private static GL20 noOpGl() {
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class}, (proxy, m, args) -> {
            String name = m.getName();
            // For shader and program queries, active attribute and uniform counts get 0, so there
            // is nothing to fetch. Every other parameter, such as compile or link status, gets 1,
            // read as success.
            if ((name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) && args[2] instanceof IntBuffer) {
                int pname = (Integer) args[1];
                boolean count = pname == GL20.GL_ACTIVE_ATTRIBUTES || pname == GL20.GL_ACTIVE_UNIFORMS;
                ((IntBuffer) args[2]).put(0, count ? 0 : 1);
                return null;
            }
            if (name.equals("glGetIntegerv") && args[1] instanceof IntBuffer) {
                ((IntBuffer) args[1]).put(0, 4096);
                return null;
            }
            Class<?> type = m.getReturnType();
            if (type == int.class) {
                if (name.equals("glGetError")) return GL20.GL_NO_ERROR;
                if (name.equals("glCheckFramebufferStatus")) return GL20.GL_FRAMEBUFFER_COMPLETE;
                // Calls that return an int, such as those creating shaders, programs or buffers,
                // get the non-zero handle 1, since 0 marks failure.
                return 1;
            }
            if (type == boolean.class) return true;
            if (type == String.class) return "";
            if (type == float.class) return 0f;
            // Void methods and object-returning calls get null.
            return null;
        });
    }
}

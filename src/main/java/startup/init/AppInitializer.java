package startup.init;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import androidx.startup.InitializationProvider;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import startup.init.b_2;
import startup.init.c_2;
import startup.init.d_2;
import app.util.a_2;

/**
 * Main initializer class that discovers all the {@link b_2} classes registered in the metadata of
 * {@link InitializationProvider}, initializes their dependencies first and then calls
 * {@link b_2#b(Context)} on each of them.
 * <p />
 * Ensures that any given {@link b_2} is only initialized once.
 */
public final class AppInitializer {

    public static final Object LOCK = new Object();
    /**
     * volatile so a thread that sees a non-null instance outside the lock also sees a fully
     * constructed object.
     */
    @SuppressWarnings("StaticFieldLeak")
    public static volatile AppInitializer
            instance;

    /**
     * Application context.
     */
    public final Context context;

    /**
     * Set containing all the discovered {@link b_2} classes.
     */
    public final Set discovered;
    /**
     * Map containing all the initialized {@link b_2} class instances.
     */
    public final Map initialized;

    /**
     * @param context The application context.
     */
    public AppInitializer(final Context context) {
        // Keeps the application context, so the singleton does not hold on to an Activity passed
        // by its first caller.
        this.context = context.getApplicationContext();
        this.discovered = new HashSet<>();
        this.initialized = new HashMap<>();
    }

    /**
     * Retrieves singleton instance of the {@link AppInitializer}.
     * 获取单例，全局唯一应用用来管理初始化
     *
     * @param context The application context.
     * @return The singleton instance.
     */
    public static AppInitializer getInstance(final Context context) {
        // Use double locking to check for nullity to avoid uncessary locking.
        // 使用双锁来检查无效以避免不必要的锁定。
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    // Only the first caller's context is used; contexts passed to later
                    // getInstance calls are ignored.
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    /**
     * Discovers all components registered in the metadata of {@link InitializationProvider}
     * and initializes them on the calling thread.
     */
    public void initialize() {
        try {
            // The trace section opened here is closed in finally, even when the provider lookup
            // throws.
            a_2.b("Startup");
            ComponentName provider = new ComponentName(context.getPackageName(),
                    InitializationProvider.class.getName());
            ProviderInfo providerInfo = context.getPackageManager()
                    .getProviderInfo(provider, PackageManager.GET_META_DATA);
            Bundle metadata = providerInfo.metaData;
            discoverComponents(metadata);
        } catch (PackageManager.NameNotFoundException exception) {
            // d_2 is thrown from a method with no throws clause, so callers get an unchecked
            // failure when the provider is not registered.
            throw new d_2(exception);
        } finally {
            a_2.d();
        }
    }

    /**
     * Discovers all {@link b_2} classes registered in the given
     * {@link Bundle} and initializes them on the same thread.
     * <p />
     * Ensures that any given {@link b_2} is only initialized once.
     *
     * @param metadata Metadata with the information on where to find the corresponding
     *                 {@link b_2} instances.
     */
    @SuppressWarnings("unchecked")
    public void discoverComponents(final Bundle metadata) {
        // Only metadata entries whose value equals this string resource count as components; the
        // entry key is the class name.
        String startup = context.getString(c_2.a);
        // Null metadata means nothing is registered, so no component is initialized.
        if (metadata != null) {
            try {
                // This local set holds the current initialization chain for cycle detection; it
                // starts empty on every pass, unlike the discovered field.
                Set discovered = new HashSet<>();
                for (String key : metadata.keySet()) {
                    if (startup.equals(metadata.getString(key, null))) {
                        // A key naming a missing class aborts discovery with d_2; classes not
                        // assignable to b_2 are skipped without error.
                        Class clazz = Class.forName(key);
                        // 通过反射获取到类对象，如果是 b_2的子类，加入到 discovered 中
                        if (b_2.class.isAssignableFrom(clazz)) {
                            Class component = (Class) clazz;
                            this.discovered.add(component);
                        }
                    }
                }
                // Iterates every component ever discovered, including earlier passes; already
                // initialized ones come back from the cache.
                for (Class component : (Set<Class>) this.discovered) {
                    doInitialize(component, discovered);
                }
            } catch (ClassNotFoundException exception) {
                throw new d_2(exception);
            }
        }
    }

    /**
     * Fetches the instance of the class from the initialized store, if present, or creates a new
     * instance. Also, it recursively fetches/creates instances of dependencies associated with that
     * class.
     *
     * @param clazz        The class we are trying to create types of.
     * @param initializing The set of {@link b_2} being initialized.
     * @return The instance of the class.
     */
    @SuppressWarnings("unchecked")
    public final Object doInitialize(final Class clazz, final Set initializing) {
        boolean traceEnabled = a_2.e();
        try {
            if (traceEnabled) {
                a_2.b(clazz.getSimpleName());
            }
            // If this is a dependency cycle, throw.
            //  如果这是依赖周期，抛出。
            if (initializing.contains(clazz)) {
                String message = String.format("Cannot initialize %s. Cycle detected.", clazz.getName());
                throw new IllegalStateException(message);
            }
            Object result;
            // If we've already created this instance, and it's cached, return.
            // 如果已经创建了这个实例，然后缓存，返回。判断是否初始化缓存过。
            if (!initialized.containsKey(clazz)) {
                // Marked as in progress before its dependencies run, so a dependency leading back
                // here hits the cycle check above.
                initializing.add(clazz);
                try {
                    // Components need a no-arg constructor. Any failure from construction,
                    // dependencies or b() is wrapped in d_2, including a d_2 from a nested
                    // dependency.
                    Constructor ctor = clazz.getDeclaredConstructor();
                    //通过 构造方法获取实例对象
                    b_2 component = (b_2) ctor.newInstance();
                    // 获取 对应的依赖类
                    List dependencies = component.a();
                    // Initialize dependencies recursively.
                    if (!dependencies.isEmpty()) {
                        for (Class dependency : (List<Class>) dependencies) {
                            // We check if it's initialized, if not we recursively initialize
                            // it.
                            // 我们检测是否初始化了、如果不是、我们递归地将其初始化。
                            if (!initialized.containsKey(dependency)) {
                                doInitialize(dependency, initializing);
                            }
                        }
                    }
                    // Initialize self!
                    result = component.b(context);
                    // Removed once b() returns, so a later component depending on the same class
                    // finds it in initialized rather than in the cycle set.
                    initializing.remove(clazz);
                    // Add the initialized instance to the global map, to avoid creating
                    // it again.
                    initialized.put(clazz, result);
                    return result;
                } catch (Throwable throwable) {
                    throw new d_2(throwable);
                }
            } else {
                // containsKey is checked rather than a null value, so a component whose b()
                // returned null is still not initialized twice.
                result = initialized.get(clazz);
                return result;
            }
        } finally {
            a_2.d();
        }
    }

    /**
     * @param component The class to check.
     * @return {@code true} if the class is discovered by {@link AppInitializer} for
     * initialization, {@code false} otherwise.
     */
    @SuppressWarnings("unused")
    public boolean isDiscovered(final Class component) {
        // True only for classes found by discoverComponents; it does not tell whether they have
        // been initialized.
        return discovered.contains(component);
    }
}

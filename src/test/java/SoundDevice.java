/*
 * Serves as a javax.sound MixerProvider that, while the static on flag is set, offers one mixer
 * made as a dynamic proxy. Each line that mixer hands out is a proxied Clip whose open, start and
 * loop calls only add to the static counters opened and started.
 */
import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A stand-in sound device for tests, since the test machine has none: while switched on it
 * offers one mixer whose clips only count how often they are opened and started.
 */
public class SoundDevice extends MixerProvider {
    public static boolean on;
    public static int opened;
    public static int started;

    private static final Mixer.Info INFO = new Mixer.Info("test", "test", "stand-in", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        // With on false the array is empty, so this provider offers no mixer.
        return on ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
    }

    public Mixer getMixer(Mixer.Info info) {
        // The info is ignored, and each call builds a new proxy.
        return (Mixer) line(Mixer.class);
    }

    private static Object line(Class<?> type) {
        // One handler serves both the Mixer and its Clips; getLine returns a new Clip proxy each
        // time.
        return Proxy.newProxyInstance(SoundDevice.class.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "getLine":
                    return line(Clip.class);
                case "getSourceLineInfo":
                case "getTargetLineInfo":
                    return new Line.Info[] {new Line.Info(Clip.class)};
                case "open":
                    opened++;
                    return null;
                case "start":
                case "loop":
                    started++;
                    return null;
                // Proxies hold no state, so equality and hashing go by identity.
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                default:
                    // Any other boolean method returns false except isLineSupported, which returns
                    // true, so every line request is accepted; int, long and float return zero and
                    // all else null.
                    Class<?> result = method.getReturnType();
                    if (result == boolean.class) {
                        return method.getName().equals("isLineSupported");
                    }
                    return result == int.class ? (Object) 0 : result == long.class ? (Object) 0L
                        : result == float.class ? (Object) 0f : null;
            }
        });
    }
}

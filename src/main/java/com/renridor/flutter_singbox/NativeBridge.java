/*
 * JNI surface of the native "singbox-bridge" library, used through the single INSTANCE.
 */
package com.renridor.flutter_singbox;

/**
 * JNI entry points of the native "singbox-bridge" library.
 */
public final class NativeBridge {
    public static final NativeBridge INSTANCE = new NativeBridge();

    static {
        // Runs on first use of the class, so the library is loaded before any native method can be
        // called; if it cannot be found, class initialization fails.
        System.loadLibrary("singbox-bridge");
    }

    private NativeBridge() {}

    /** Core lifecycle and state. */
    public final native String version();
    public final native String setup(String setupOptionsJson);
    public final native String newServer();
    public final native String startServer();
    /**
     * Takes the full config text and returns a string result from the native side.
     */
    public final native String startOrReloadService(String configContent);
    public final native String closeService();
    public final native void wake();
    public final native void pause();
    public final native void resetNetwork();
    public final native boolean needWIFIState();
    public final native void updateWIFIState();
    public final native void setErrorMessage(String message);
    public final native void close();
    public final native void writeMessage(int level, String message);

    /** Registration of the platform callbacks used by the native side. */
    public final native void registerCallbacks(SingboxNativeCallbacks callbacks);
    public final native void unregisterCallbacks();

    public final native boolean needFindProcess();

    /**
     * Pushes a change of default interface, with its name, index and cost flags, to the core.
     */
    public final native void dispatchInterfaceUpdate(String name, int index, boolean expensive, boolean constrained);
}

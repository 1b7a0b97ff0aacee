package j7;

/** What CallbackAdapter kind 3 completes: e is called with null. */
public interface c_2 {
    void e(Object value);
}

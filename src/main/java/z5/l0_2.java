package z5;

/** Wraps the value that CallbackAdapter kind 4 hands to its target. */
public final class l0_2 {
    public final Object value;

    public l0_2(Object value) {
        this.value = value;
    }
}

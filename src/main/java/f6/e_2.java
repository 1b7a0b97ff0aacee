package f6;

/** The value CallbackAdapter kind 4 receives; j is what it hands on wrapped in an l0_2. */
public final class e_2 {
    public final Object j;

    public e_2(Object j) {
        this.j = j;
    }
}

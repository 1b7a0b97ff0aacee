package a6;

/** CallbackAdapter's default kind answers with a(). */
public interface d_2 {
    Object a();
}

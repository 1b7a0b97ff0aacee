package j7;

/** The marker that CallbackAdapter's kind 3 constructor takes and does not keep. */
public interface b_2 {
}

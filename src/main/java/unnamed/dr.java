package unnamed;

/** Argument failures raised inside VideoChannel's tasks. */
public final class dr {
    private dr() {}

    public static void i(String message) {
        throw new IllegalArgumentException(message);
    }
}

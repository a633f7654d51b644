package options;

/**
 * Options of a lock session; its value is the status that the phone sets in the key before opening.
 */
public class FrameOptions {

    private final int value;

    private FrameOptions(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static class Builder {

        private int value;

        public Builder setValue(int value) {
            this.value = value;
            return this;
        }

        public FrameOptions build() {
            return new FrameOptions(value);
        }
    }
}

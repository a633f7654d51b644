package result;

/**
 * The result status a lock gives an opening.
 */
public class ResultCodes {

    public enum Result {
        ACCEPTED((byte) 0x02),
        REJECTED((byte) 0x03);

        private final byte code;

        Result(byte code) {
            this.code = code;
        }
    }

    /**
     * The result with that code, or null for any other status.
     */
    public static Result fromByte(byte code) {
        for (Result result : Result.values()) {
            if (result.code == code) {
                return result;
            }
        }
        return null;
    }
}

/*
 * Maps a notification's first byte to an auth frame type; fromCode returns Unknown for any
 * unmatched value, and the session treats Unknown frames as device data.
 */
package aoj.session;

public enum AuthPacketType {
    Unknown(0),
    RandomKey(0x40),
    AuthRequest(0x41),
    AuthResponse(0x42);
    private int code;

    private AuthPacketType(int code) {
        this.code = code;
    }

    public static AuthPacketType fromCode(int code) {
        for (AuthPacketType type : AuthPacketType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return Unknown;
    }

    public int getCode() {
        return code;
    }
}

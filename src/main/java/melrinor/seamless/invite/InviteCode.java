/*
 * Generates and checks six-character invite codes from a fixed alphabet. generate draws each
 * character with SecureRandom; normalize uppercases the input, strips whitespace and then
 * delegates to isValid, returning null for anything that still fails.
 */
package melrinor.seamless.invite;

import java.security.SecureRandom;
import java.util.Random;

public class InviteCode {
    private static final String CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int CODE_LENGTH = 6;
    private static final Random RANDOM = new SecureRandom();

    public static String generate() {
        StringBuilder code = new StringBuilder(CODE_LENGTH);
        for (int i = 0; i < CODE_LENGTH; i++) {
            code.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return code.toString();
    }


    public static boolean isValid(String code) {
        if (code == null || code.length() != CODE_LENGTH) {
            return false;
        }

        for (char c : code.toUpperCase().toCharArray()) {
            if (CHARACTERS.indexOf(c) == -1) {
                return false;
            }
        }

        return true;
    }


    public static String normalize(String code) {
        if (code == null) return null;
        String normalized = code.toUpperCase().replaceAll("\\s+", "");
        return isValid(normalized) ? normalized : null;
    }
}

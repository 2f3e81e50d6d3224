/*
 * Accepts a command string only when it is non-null and contains none of the characters ; & | ` or
 * $.
 */
package dev.evvimex.slBossSpawner.utils;

import java.util.regex.Pattern;

public final class CommandValidator {

    // Characters that could chain or substitute commands
    private static final Pattern DANGEROUS_CHARS = Pattern.compile("[;&|`$]");

    private CommandValidator() {
    }

    public static boolean isValid(String command) {
        return command != null && !DANGEROUS_CHARS.matcher(command).find();
    }
}

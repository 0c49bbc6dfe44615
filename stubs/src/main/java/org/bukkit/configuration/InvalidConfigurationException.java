// Stand-in for Paper's org.bukkit.configuration.InvalidConfigurationException (no registry serves Paper): thrown for unreadable configuration text.
package org.bukkit.configuration;

/** Thrown when configuration text cannot be parsed or has the wrong shape. */
public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException() {
    }

    public InvalidConfigurationException(String msg) {
        super(msg);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }

    public InvalidConfigurationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}

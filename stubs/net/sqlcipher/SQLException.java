// Stand-in for SQLCipher for Android (its native library cannot load on a JVM): the exception it throws.
package net.sqlcipher;

public class SQLException extends android.database.SQLException {

    public SQLException(String error) {
        super(error);
    }
}

// Stand-in for the host's database session helper. The stand-in keeps no session to close.
package com.evbevex.crucible.hibernate;

public final class HibernateUtil {
    private HibernateUtil() {
    }

    public static void closeSession() {
    }
}

/*
 * Compile-time constant naming the database file, cskb.db.
 */
package au.dorvetec.cskeyboard.core

object CSKBCore {
    const val DATABASE_NAME = "cskb.db"
}

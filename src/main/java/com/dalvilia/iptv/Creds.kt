/*
 * Holds a server base together with a username and a password.
 */
package com.dalvilia.iptv

data class Creds(val base: String, val user: String, val pass: String)

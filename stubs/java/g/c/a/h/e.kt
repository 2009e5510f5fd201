// Stand-in for a shrunk third-party debug helper that is not to be had: e.a(x) gives x as a string.
package g.c.a.h

object e {
    fun a(value: Any?) = value.toString()
}

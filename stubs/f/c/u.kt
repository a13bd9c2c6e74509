// Stand-in for Retrofit 2's @QueryMap under its mangled name f.c.u.
package f.c

typealias u = retrofit2.http.QueryMap

// Stand-in for Retrofit 2's @PUT under its mangled name d.c.p.
package d.c

typealias p = retrofit2.http.PUT
